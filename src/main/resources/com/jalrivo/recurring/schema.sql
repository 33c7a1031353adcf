CREATE DATABASE IF NOT EXISTS recurring;
USE recurring;

CREATE TABLE IF NOT EXISTS recur_schedules (
    id VARCHAR(36) NOT NULL PRIMARY KEY,
    continuous_flag TINYINT NOT NULL DEFAULT 0,
    inactive_flag TINYINT NOT NULL DEFAULT 0,
    payment_table VARCHAR(32) NOT NULL,
    pattern_string VARCHAR(255),
    payment_principle DECIMAL(12,2),
    payment_for_field VARCHAR(255),
    recurrence_agreement_pdf MEDIUMBLOB,
    customer_id VARCHAR(32),
    account_set VARCHAR(32),
    payor_account_number VARCHAR(64),
    payor_first_name BLOB,
    payor_last_name BLOB,
    payor_address VARCHAR(255),
    payor_city VARCHAR(64),
    payor_state VARCHAR(32),
    payor_zip VARCHAR(16),
    payor_email VARCHAR(255),
    date_modified DATETIME,
    date_created DATE
);

CREATE TABLE IF NOT EXISTS recur_ach (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    recur_schedules_id VARCHAR(36) NOT NULL,
    payment_amount DECIMAL(12,2),
    payment_fee DECIMAL(12,2),
    remaining_balance DECIMAL(12,2),
    check_number VARCHAR(32),
    check_date VARCHAR(32),
    bank_account_number BLOB,
    bank_route_number VARCHAR(32),
    ach_entry_code VARCHAR(8),
    payment_date DATE,
    process_date DATE,
    process_status VARCHAR(16),
    memo VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS recur_creditcard (
    id INT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    recur_schedules_id VARCHAR(36) NOT NULL,
    payment_amount DECIMAL(12,2),
    payment_fee DECIMAL(12,2),
    remaining_balance DECIMAL(12,2),
    card_number BLOB,
    card_expiration_month VARCHAR(2),
    card_expiration_year VARCHAR(4),
    payment_date DATE,
    process_date DATE,
    process_status VARCHAR(16),
    memo VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS 4ucust (
    cust_id VARCHAR(32) NOT NULL PRIMARY KEY,
    companyname VARCHAR(255),
    address1 VARCHAR(255),
    city VARCHAR(64),
    state VARCHAR(32),
    zip VARCHAR(16)
);

CREATE TABLE IF NOT EXISTS recur_customer_agreements (
    customer_id VARCHAR(32) NOT NULL PRIMARY KEY,
    header_text TEXT,
    body_text TEXT,
    signature_text_flag TINYINT NOT NULL DEFAULT 0,
    generate_pdf_flag TINYINT NOT NULL DEFAULT 0
);
