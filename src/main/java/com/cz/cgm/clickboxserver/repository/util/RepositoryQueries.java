package com.cz.cgm.clickboxserver.repository.util;

public class RepositoryQueries {

    // Checks if schema exists
    public static final String SQLCheckIfClickboxSchemaExists = "SELECT COUNT(*) schema_name FROM information_schema.schemata WHERE schema_name = 'clickbox'";
    // Checks if table exists
    public static final String SQLCheckIfInstitutionsTableExists = "SELECT COUNT (*) FROM information_schema.tables WHERE table_schema = 'clickbox' AND table_name = 'institutions'";

    // Count in inbox based on reference
    public static final String SQLInboxCountReference = "SELECT COUNT(*) FROM clickbox.inbox WHERE reference = ?";

    // Count unread in inbox based on receiver
    public static final String SQLInboxCountUnread = "SELECT COUNT(*) FROM clickbox.inbox WHERE receiver = ? AND read_ais_date IS NULL";

    // Count in outbox based on reference
    public static final String SQLOutboxCountReference = "SELECT COUNT(*) FROM clickbox.outbox WHERE reference = ?";

    // Return all rows from outbox
    public static final String SQLOutboxSelectAll = "SELECT * FROM clickbox.outbox";

    // Returns all rows from outbox for specific sender that are NON POSTED
    public static final String SQLOutboxSelectAllNew = "SELECT * FROM clickbox.outbox WHERE sender = '%s' AND status = 'N' ORDER BY id ASC";

    // Return id and references
    public static final String SQLOutboxSelectReferences = "SELECT id, reference FROM clickbox.outbox";

    // Update status and dasta in outbox
    public static final String SQLOutboxUpdateStatus = "UPDATE clickbox.outbox SET status = ?, dasta = ? WHERE reference = ?";

    // Update status, send timestamp and dasta in outbox
    public static final String SQLOutboxUpdateSend = "UPDATE clickbox.outbox SET status = ?, send_date = ?, dasta = ? WHERE reference = ?";

    // Update metakey, metadata and send timestamp in outbox
    public static final String SQLOutboxUpdateMeta = "UPDATE clickbox.outbox SET metakey = ?, metadata = ?, send_date = ? WHERE reference = ?";

    // Update status, delivery timestamp and dasta in outbox
    public static final String SQLOutboxUpdateDelivery = "UPDATE clickbox.outbox SET status = ?, delivery_date = ?, dasta = ? WHERE reference = ?";

    // Return last send timestamp for sender
    public static final String SQLOutboxGetLastTimestamp = "SELECT send_date FROM clickbox.outbox WHERE sender = '%s' AND status = 'S' ORDER BY send_date DESC LIMIT 1";
    public static final String SQLOutboxGetLastTimestampForNewMessages = "SELECT send_date FROM clickbox.outbox WHERE sender = '%s' AND status = 'N' ORDER BY send_date ASC LIMIT 1";

    // Return count from queue
    public static final String SQLQueueCount = "SELECT COUNT(*) FROM clickbox.queue";

    // Return all rows from queue
    public static final String SQLQueueSelectAll = "SELECT * FROM clickbox.queue";

    // Delete record from queue
    public static final String SQLQueueDelete = "DELETE FROM clickbox.queue WHERE id = ?";

    // Count in attachments based on reference and attachment reference
    public static final String SQLAttachmentsCountReference = "SELECT COUNT(*) FROM clickbox.attachments WHERE reference = ? AND attachment_reference = ?";

    // Update read date in inbox
    public static final String SQLInboxUpdateReadDate = "UPDATE clickbox.inbox SET read_date = ? WHERE reference = ? AND read_date IS NULL";

    // Update read ais date in inbox
    public static final String SQLInboxUpdateReadAisDate = "UPDATE clickbox.inbox SET read_ais_date = ? WHERE reference = ?";

    // Update both read dates (general & ais) in inbox
    public static final String SQLInboxUpdateReadDates = "UPDATE clickbox.inbox SET read_date = ?, read_ais_date = ? WHERE reference = ?";

    // Update delivery ais date in inbox
    public static final String SQLUpdateInboxDeliveryDate = "UPDATE clickbox.inbox SET delivery_ais_date = ? " +
                                                            "WHERE receiver = ? AND delivery_ais_date IS NULL";

    // Return e-repo attachments for reference
    public static final String SQLAttachmentsSelectERepo = "SELECT id, attachment_name, attachment_erepo_file_id, attachment_erepo_file_repo FROM clickbox.attachments WHERE reference = '%s'";

    // Return institution's key
    public static final String SQLInstitutionsKey = "SELECT institutionkey FROM clickbox.institutions WHERE vxinstitutionuid = ? LIMIT 1";

    // Return row from clickbox.institutions table where vxinstitutionuid is given value
    public static final String SQLInstitutionByUID = "SELECT * FROM clickbox.institutions WHERE vxinstitutionuid = '%s' LIMIT 1";
    // Return row from clickbox.institutions table where email is given value
    public static final String SQLInstitutionByEmail = "SELECT * FROM clickbox.institutions WHERE email = '%s' LIMIT 1";

    // Return all rows from clickbox.institutions table
    public static final String SQLInstitutionsSelectAll = "SELECT * FROM clickbox.institutions";

    // Return all active rows from clickbox.institutions table
    public static final String SQLInstitutionsSelectAllActive = "SELECT * FROM clickbox.institutions WHERE active = true";

    // Return active rows with SapId from clickbox.institutions table, distinct by sapid and test
    public static final String SQLInstitutionsActiveDistinctSapId = "SELECT DISTINCT ON (sapid, test) * from clickbox.institutions WHERE (sapid IS NOT NULL AND active = true)";

    // Return rows from clickbox.inbox table for selected receiver after set timestamp
    public static final String SQLInboxGetByTimestamp = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND date > '%s') ORDER BY date DESC";

    // Return row from clickbox.inbox table for selected receiver and reference
    public static final String SQLInboxGetByReference = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND reference = '%s') LIMIT 1";

    // Return rows from clickbox.inbox table for selected receiver and sender after set timestamp
    public static final String SQLInboxGetBySender = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND sender = '%s' AND date > '%s') ORDER BY date DESC";

    // Return rows from clickbox.inbox table for selected receiver and sender (CgmNumber) after set timestamp
    public static final String SQLInboxGetBySenderCgmNumber = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND sender_cgmnumber = '%s' AND date > '%s') ORDER BY date DESC";

    // Return rows from clickbox.inbox table for selected receiver with ais status TRUE
    public static final String SQLInboxGetByReadAisTrue = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND read_ais_date IS NOT NULL) ORDER BY date DESC";

    // Return rows from clickbox.inbox table for selected receiver with ais status FALSE
    public static final String SQLInboxGetByReadAisFalse = "SELECT * FROM clickbox.inbox WHERE (receiver = '%s' AND read_ais_date IS NULL) ORDER BY date DESC";

    // Return last timestamp from inbox
    public static final String SQLInboxGetLastTimestamp = "SELECT date FROM clickbox.inbox WHERE receiver = '%s' ORDER BY date DESC LIMIT 1";

    // Return up to three oldest unread messages from clickbox.inbox table
    public static final String SQLInboxGetUnreadMessages = "SELECT reference FROM clickbox.inbox WHERE (receiver = '%s' AND read_date IS NULL) ORDER BY date LIMIT 3";

    // Update registration and activation columns (from "life_registered" to "active")
    public static final String SQLUpdateInstitution = "UPDATE clickbox.institutions SET life_registered = ?, life_registration_date = ?, " +
            "life_activated = ?, life_activation_date = ?, clickbox_activation_link = ?, clickbox_activation_link_date = ?, " +
            "clickbox_activated = ?, clickbox_activation_date = ?, superpin_created = ?, registration_metadata = ?, registration_protocol = ?, active = ? " +
            "WHERE vxinstitutionuid = ?";

    // Update status in institutions
    public static final String SQLUpdateInstitutionStatus = "UPDATE clickbox.institutions SET active = ? WHERE vxinstitutionuid = ?";

    // Update SapId by CgmNumber in institutions
    public static final String SQLUpdateInstitutionSapId = "UPDATE clickbox.institutions SET sapid = ? WHERE cgmnumber = ?";

    // Update test to TRUE if NULL
    public static final String SQLUpdateInstitutionNullTest = "UPDATE clickbox.institutions SET test = true WHERE test IS NULL";

    // Return rows from clickbox.outbox table for selected sender after set timestamp
    public static final String SQLOutboxGetByTimestamp = "SELECT * FROM clickbox.outbox WHERE (status = 'S' AND sender = '%s' AND send_date > '%s') ORDER BY send_date DESC";

    // Return row from clickbox.outbox table for selected sender and reference
    public static final String SQLOutboxGetByReference = "SELECT * FROM clickbox.outbox WHERE (status = 'S' AND sender = '%s' AND reference = '%s') LIMIT 1";

    // Return rows from clickbox.outbox table for selected sender and receiver after set timestamp
    public static final String SQLOutboxGetByReceiver = "SELECT * FROM clickbox.outbox WHERE (status = 'S' AND sender = '%s' AND receiver = '%s' AND send_date > '%s') ORDER BY send_date DESC";

    // Return rows from clickbox.outbox table for selected sender and receiver (CgmNumber) after set timestamp
    public static final String SQLOutboxGetByReceiverCgmNumber = "SELECT * FROM clickbox.outbox WHERE (status = 'S' AND sender = '%s' AND receiver_cgmnumber = '%s' AND send_date > '%s') ORDER BY send_date DESC";

    // Count contracts by UUID/guid
    public static final String SQLContractsCountByGuid = "SELECT COUNT(*) FROM clickbox.contracts WHERE guid = ?";

    // Select/return all from contracts
    public static final String SQLContractsSelectAll = "SELECT * FROM clickbox.contracts";

    // Return rows from clickbox.contracts table, distinct by sapid and test
    public static final String SQLContractsSelectDistinctSapId = "SELECT DISTINCT ON (sapid, test) * from clickbox.contracts";

    // Select/return contracts by SapId
    public static final String SQLContractsSelectBySapId = "SELECT * FROM clickbox.contracts WHERE sapid = '%s'";

    // Select/return not delivered contracts
    public static final String SQLContractsSelectNotDelivered = "SELECT * FROM clickbox.contracts WHERE delivered IS NULL";

    // Select/return contracts attachments by SapId, order DESC
    public static final String SQLContractsAttachmentsSelectBySapId = "SELECT sapid,guid,ico,erepo_file_id,erepo_file_repo,date FROM clickbox.contracts_attachments WHERE sapid = '%s' ORDER BY date DESC";

    // Count attachments by UUID/guid in contract_attachments table
    public static final String SQLContractsAttachmentsCountByGuid = "SELECT COUNT(*) FROM clickbox.contracts_attachments WHERE guid = ?";

    // Update contracts snapshot in contracts table
    public static final String SQLUpdateContractsSnapshot = "UPDATE clickbox.contracts SET snapshot = ?, delivered = ? WHERE guid = ?";

    // Select/return record from participants by email address
    public static final String SQLParticipantsGetByEmail = "SELECT * FROM clickbox.participants WHERE email = '%s' AND test = %s";

    // Select/return record from participants by CGM number
    public static final String SQLParticipantsGetByCgmnumber = "SELECT * FROM clickbox.participants WHERE cgmnumber = '%s'";

    // Count participants by their cgmnumber in participants table
    public static final String SQLParticipantsCountByCgmnumber = "SELECT COUNT(*) FROM clickbox.participants WHERE cgmnumber = ?";

    // Update email address, zarizeni and pracoviste in participants by cgmnumber
    public static final String SQLParticipantsUpdate = "UPDATE clickbox.participants SET email = ?, zarizeni = ?, pracoviste = ? WHERE cgmnumber = ?";

    // Select/return report_type from dasta by reference
    public static final String SQLDastaReportTypeByReference = "SELECT report_type FROM clickbox.dasta WHERE attachment_reference = ?";

    // Set null on Erepo File Id and Repo of the attachment
    public static final String SQLAttachmentsErepoSetNull = "UPDATE clickbox.attachments SET attachment_erepo_file_id = null, attachment_erepo_file_repo = null WHERE attachment_erepo_file_id = ?";

    // Return all rows from clickbox.attachments from set timestamp
    public static final String SQLAttachmentsGetFromDate = "SELECT * FROM clickbox.attachments WHERE attachment_date > '%s'";

    // Return count of all institutions
    public static final String SQLCountInstitutions = "SELECT COUNT(*) FROM clickbox.institutions";

}
