-- Transfer requests, kept by ibts.server.transf.storage.JDBCStorage.
-- Columns in the order of TransferRequestTuple's constructor.
CREATE TABLE REQUESTS (
    id INT NOT NULL PRIMARY KEY,
    senderBankId INT NOT NULL,
    senderAccountId INT NOT NULL,
    receiverBankId INT NOT NULL,
    receiverAccountId INT NOT NULL,
    amount INT NOT NULL,
    status INT NOT NULL,
    outcome INT NOT NULL,
    arrivalDate TIMESTAMP NOT NULL
);
