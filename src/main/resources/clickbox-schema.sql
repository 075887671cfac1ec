-- Schema clickbox: all state of the server (RepositoryBase and the mappers in package mapper).
-- Re-runnable. Dates are timestamp without time zone (read as LocalDateTime); status and type
-- are one-letter codes. Columns stay nullable: the code inserts NULLs, attachments and dasta are
-- inserted with no column list, and a NULL institutions.test counts as a test institution.
CREATE SCHEMA IF NOT EXISTS clickbox;

CREATE TABLE IF NOT EXISTS clickbox.institutions (id bigserial PRIMARY KEY, vxinstitutionuid text, institutionkey text,
  cgmnumber text, sapid text, email text, language text, test boolean, active boolean,
  life_registered boolean, life_registration_date timestamp, life_activated boolean, life_activation_date timestamp,
  superpin_created boolean, clickbox_activation_link boolean, clickbox_activation_link_date timestamp,
  clickbox_activated boolean, clickbox_activation_date timestamp, registration_metadata text, registration_protocol text);

CREATE TABLE IF NOT EXISTS clickbox.inbox (id bigserial PRIMARY KEY, reference text, transaction text, sender text,
  sender_cgmnumber text, receiver text, date timestamp, dasta boolean, metadata text, metakey text,
  delivery_ais_date timestamp, read_date timestamp, read_ais_date timestamp);

CREATE TABLE IF NOT EXISTS clickbox.outbox (id bigserial PRIMARY KEY, reference text, transaction text, sender text,
  receiver text, receiver_cgmnumber text, dasta boolean, status varchar(1), send_date timestamp, delivery_date timestamp,
  metakey text, metadata text);

CREATE TABLE IF NOT EXISTS clickbox.outboxinfo (id bigserial PRIMARY KEY, reference text, status varchar(1),
  status_date timestamp);

CREATE TABLE IF NOT EXISTS clickbox.queue (id bigserial PRIMARY KEY, request bytea, type varchar(1));

CREATE TABLE IF NOT EXISTS clickbox.attachments (id bigserial PRIMARY KEY, reference text, attachment_reference text,
  attachment_name text, attachment_date timestamp, attachment_erepo_file_id text, attachment_erepo_file_repo text);

CREATE TABLE IF NOT EXISTS clickbox.dasta (id bigserial PRIMARY KEY, attachment_reference text, version text, sender text,
  receiver text, priority text, report_type text, report_number text, file_name text, patient_prefix text,
  patient_last_name text, patient_first_name text, patient_suffix text, patient_date_of_birth date, patient_sex text,
  patient_ssn text);

CREATE TABLE IF NOT EXISTS clickbox.contracts (id bigserial PRIMARY KEY, sapid text, guid text, datatype text,
  ordered timestamp, delivered timestamp, test boolean, snapshot bytea);

CREATE TABLE IF NOT EXISTS clickbox.contracts_attachments (id bigserial PRIMARY KEY, sapid text, guid text, ico text,
  erepo_file_id text, erepo_file_repo text, date timestamp);

CREATE TABLE IF NOT EXISTS clickbox.participants (id bigserial PRIMARY KEY, cgmnumber text, email text, zarizeni text,
  pracoviste text, test boolean);
