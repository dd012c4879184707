-- Table of the anti-spam mail filter (zenvizo.jms.gw.AntiSpamMailChecker), in the database of the
-- host's "jdbc/sp4mwars" connection (standalone: the JDBC URL in the system property jdbc/sp4mwars).
-- A row marks mail from FROM_ADDR (an address or a domain) to TO_ADDR ('*' for any recipient); STATUS 'KO' drops it, and
-- LAST_SENT (milliseconds) is set when a mail is dropped.
CREATE TABLE AS_SENDER (
  FROM_ADDR VARCHAR(255) NOT NULL,
  TO_ADDR VARCHAR(255) NOT NULL,
  STATUS VARCHAR(10),
  LAST_SENT BIGINT,
  PRIMARY KEY (FROM_ADDR, TO_ADDR)
);
