/*
 * Stores and reads rows of the clickbox database schema through Spring JDBC, using one DataSource
 * and a JdbcTemplate built on it. Each insert builds a SimpleJdbcInsert for its table, with
 * schema, table name and generated id column, and hands it a map from column name to value. Single
 * values come from jdbcTemplate.queryForObject or queryForList; row lists come from private
 * SqlQuery helpers, each pairing SQL text with a mapper class and declaring one VARCHAR parameter
 * per bound argument. Updates pass positional arrays whose order must match the placeholders.
 * addToOutboxInfo chains two steps: it inserts a status row and then rewrites the matching outbox
 * row through updateOutboxStatus.
 */
package com.cz.cgm.clickboxserver.repository.util;

import com.cz.cgm.clickboxapi.dto.SecureMailDto;
import com.cz.cgm.clickboxserver.mapper.AttachmentsMapper;
import com.cz.cgm.clickboxserver.mapper.ContractsAttachmentsMapper;
import com.cz.cgm.clickboxserver.mapper.ContractsMapper;
import com.cz.cgm.clickboxserver.mapper.InboxMapper;
import com.cz.cgm.clickboxserver.mapper.InboxMapperReferenceOnly;
import com.cz.cgm.clickboxserver.mapper.InstitutionsMapper;
import com.cz.cgm.clickboxserver.mapper.OutboxMapper;
import com.cz.cgm.clickboxserver.mapper.ParticipantsMapper;
import com.cz.cgm.clickboxserver.mapper.QueueMapper;
import com.cz.cgm.clickboxserver.repository.dto.Attachments;
import com.cz.cgm.clickboxserver.repository.dto.Contracts;
import com.cz.cgm.clickboxserver.repository.dto.ContractsAttachments;
import com.cz.cgm.clickboxserver.repository.dto.Dasta;
import com.cz.cgm.clickboxserver.repository.dto.Inbox;
import com.cz.cgm.clickboxserver.repository.dto.Institutions;
import com.cz.cgm.clickboxserver.repository.dto.Outbox;
import com.cz.cgm.clickboxserver.repository.dto.OutboxInfo;
import com.cz.cgm.clickboxserver.repository.dto.OutboxStatus;
import com.cz.cgm.clickboxserver.repository.dto.Participants;
import com.cz.cgm.clickboxserver.repository.dto.Queue;

import java.sql.Types;
import java.time.LocalDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javax.sql.DataSource;

import org.springframework.dao.EmptyResultDataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.SqlParameter;
import org.springframework.jdbc.core.simple.SimpleJdbcInsert;
import org.springframework.jdbc.object.SqlQuery;

public class RepositoryBase {

	/**
	 * Kept because the SqlQuery helpers are constructed from a DataSource, not from the template.
	 */
	private final DataSource dataSource;
	/**
	 * Built once in the constructor and shared by the count queries, the updates and every
	 * SimpleJdbcInsert created in the add methods.
	 */
	private final JdbcTemplate jdbcTemplate;
	
	public RepositoryBase(DataSource dataSource) {
		this.dataSource = dataSource;
		this.jdbcTemplate = new JdbcTemplate(dataSource);
	}
	
	/**
	 * No usingColumns call here, so SimpleJdbcInsert reads the column list from table metadata
	 * when it first executes. Map keys must name real columns; the DTO's getName and getDate land
	 * in attachment_name and attachment_date.
	 */
	public void addToAttachments(Attachments attachments) {
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
        		  .withSchemaName("clickbox")
                  .withTableName("attachments")
                  .usingGeneratedKeyColumns("id");
        
        Map<String, Object> item = new HashMap<>();
        item.put("reference", attachments.getReference());
        item.put("attachment_reference", attachments.getAttachmentReference());
        item.put("attachment_name", attachments.getName());
        item.put("attachment_date", attachments.getDate());
        item.put("attachment_erepo_file_id", attachments.getERepositoryFileId());
        item.put("attachment_erepo_file_repo", attachments.getERepositoryRepo());
        
        // execute returns the affected row count, which is ignored. The generated id is not read
        // back; that would need executeAndReturnKey.
        jdbcInsert.execute(item);        
	}
	
	/**
	 * Same metadata-driven insert as addToAttachments. The row is tied to its attachment only
	 * through attachment_reference, which getDastaReportTypeByReference later uses as its lookup
	 * key.
	 */
	public void addToDasta(Dasta dasta) {
		SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
				.withSchemaName("clickbox")
		        .withTableName("dasta")
		        .usingGeneratedKeyColumns("id");
		
		Map<String, Object> item = new HashMap<>();
		item.put("attachment_reference", dasta.getAttachmentReference());
		item.put("version", dasta.getVersion());
		item.put("sender", dasta.getSender());
		item.put("receiver", dasta.getReceiver());
		item.put("priority", dasta.getPriority());
		item.put("report_type", dasta.getReportType());
		item.put("report_number", dasta.getReportNumber());
		item.put("file_name", dasta.getFileName());
		item.put("patient_prefix", dasta.getPatientPrefix());
		item.put("patient_last_name", dasta.getPatientLastName());
		item.put("patient_first_name", dasta.getPatientFirstName());
		item.put("patient_suffix", dasta.getPatientSuffix());
		item.put("patient_date_of_birth", dasta.getPatientDateOfBirth());
		item.put("patient_sex", dasta.getPatientSex());
		item.put("patient_ssn", dasta.getPatientSsn());
		
		jdbcInsert.execute(item);
	}
	
	/**
	 * usingColumns limits the statement to these ten columns, and the map supplies all ten.
	 * read_date and read_ais_date, which the update methods set later, are left out of the insert,
	 * so the table's defaults apply to them.
	 */
	public void addToInbox(Inbox inbox) {
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
        		  .withSchemaName("clickbox")
                  .withTableName("inbox")
                  .usingColumns("reference", "dasta", "sender", "receiver", "delivery_ais_date", 
                			    "transaction", "date", "metadata", "metakey", "sender_cgmnumber")
                  .usingGeneratedKeyColumns("id");

        Map<String, Object> item = new HashMap<>();
        item.put("reference", inbox.getReference());
        // isDasta yields a boolean, stored as-is in the dasta column.
        item.put("dasta", inbox.isDasta());
        item.put("delivery_ais_date", inbox.getDeliveryAisDate());
        item.put("transaction", inbox.getTransaction());
        item.put("date", inbox.getDate());
        item.put("metadata", inbox.getMetadata());
        item.put("metakey", inbox.getMetakey());
        item.put("sender", inbox.getSender());
        item.put("sender_cgmnumber", inbox.getSenderCgmnumber());
        item.put("receiver", inbox.getReceiver());
        
        jdbcInsert.execute(item);
	}
	
	/**
	 * A new outbox row gets its status from the DTO, with both date columns empty. The dates are
	 * filled later by updateOutboxStatus or updateOutboxMeta.
	 */
	public void addToOutbox(Outbox outbox) {
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
        		  .withSchemaName("clickbox")
                  .withTableName("outbox")
                  .usingColumns("reference", "transaction", "sender", "receiver", "dasta", "status", 
                			    "send_date", "delivery_date", "metakey", "metadata", "receiver_cgmnumber")
                  .usingGeneratedKeyColumns("id");

        Map<String, Object> item = new HashMap<>();
        item.put("reference", outbox.getReference());
        item.put("transaction", outbox.getTransaction());
        item.put("sender", outbox.getSender());
        item.put("receiver", outbox.getReceiver());
        item.put("receiver_cgmnumber", outbox.getReceiverCgmnumber());
        item.put("dasta", outbox.isDasta());
        // The enum is stored as one character via OutboxStatus.getStatusChar. The same conversion
        // is used in updateOutboxStatus and addToOutboxInfo, and the queries below filter on the
        // literals 'S' and 'N', so stored values must stay in that form.
        item.put("status", OutboxStatus.getStatusChar(outbox.getStatus()));
        // Both dates start null. getOutboxByTimestamp and getOutboxLastTimestamp only look at rows
        // whose send_date was set afterwards.
        item.put("send_date", null);
        item.put("delivery_date", null);
        item.put("metakey", outbox.getMetakey());
        item.put("metadata", outbox.getMetadata());

        jdbcInsert.execute(item);
	}
	
	/**
	 * Records one status change as a new outboxinfo row, so every call adds a row. Repeated
	 * statuses for the same reference are not merged.
	 */
	public void addToOutboxInfo(OutboxInfo outboxInfo, boolean isDasta) {
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
        		  .withSchemaName("clickbox")
                  .withTableName("outboxinfo")
                  .usingColumns("reference", "status", "status_date")
                  .usingGeneratedKeyColumns("id");

        Map<String, Object> item = new HashMap<>();
        item.put("reference", outboxInfo.getReference());
        item.put("status", OutboxStatus.getStatusChar(outboxInfo.getStatus()));
        item.put("status_date", outboxInfo.getStatusDate());
        
        jdbcInsert.execute(item);
        
        // Runs only after the insert has returned, and writes the same status and date onto the
        // outbox row. isDasta also overwrites that row's dasta column.
        updateOutboxStatus(outboxInfo.getReference(), outboxInfo.getStatus(), outboxInfo.getStatusDate(), isDasta);
	}
	
	/**
	 * Only request and type are written. The generated id is what deleteFromQueue later uses to
	 * remove the entry.
	 */
	public void addToQueue(Queue queue) {
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
        		  .withSchemaName("clickbox")
                  .withTableName("queue")
                  .usingColumns("request", "type")
                  .usingGeneratedKeyColumns("id");
        
        Map<String, Object> item = new HashMap<>();
        item.put("request", queue.getRequest());
        item.put("type", queue.getType());
        
        jdbcInsert.execute(item);
	}
	
	/**
	 * All nineteen listed columns get a value from the map. Flags come from the DTO's is-getters
	 * as booleans, and dates come from plain getters.
	 */
	public void addToInstitutions(Institutions institutions) {
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
        		  .withSchemaName("clickbox")
                  .withTableName("institutions")
                  .usingColumns("cgmnumber", "vxinstitutionuid", "institutionkey", 
                		        "registration_metadata", "registration_protocol", "life_registered", 
                		        "life_registration_date", "life_activated", "life_activation_date", 
                		        "superpin_created", "clickbox_activation_link", "clickbox_activation_link_date", 
                		        "clickbox_activated", "clickbox_activation_date", "active", "email", "language", "test", "sapid")
                  .usingGeneratedKeyColumns("id");

        Map<String, Object> item = new HashMap<>();
        item.put("cgmnumber", institutions.getCgmnumber());
        item.put("vxinstitutionuid", institutions.getVxinstitutionuid());
        item.put("institutionkey", institutions.getInstitutionkey());
        item.put("registration_metadata", institutions.getRegistrationMetadata());
        item.put("registration_protocol", institutions.getRegistrationProtocol());
        item.put("life_registered", institutions.isLifeRegistered());
        item.put("life_activated", institutions.isLifeActivated());
        item.put("life_registration_date", institutions.getLifeRegistrationDate());
        item.put("life_activation_date", institutions.getLifeActivationDate());
        item.put("superpin_created", institutions.isSuperpinCreated());
        item.put("clickbox_activation_link", institutions.isClickboxActivationLink());
        item.put("clickbox_activation_link_date", institutions.getClickboxActivationLinkDate());
        item.put("clickbox_activated", institutions.isClickboxActivated());
        item.put("clickbox_activation_date", institutions.getClickboxActivationDate());
        item.put("active", institutions.isActive());
        item.put("email", institutions.getEmail());
        item.put("language", institutions.getLanguage());
        item.put("test", institutions.isTest());
        item.put("sapid", institutions.getSapid());

        jdbcInsert.execute(item);
	}
	
	/**
	 * An anonymous SqlQuery subclass overrides newRowMapper, so each execution maps rows with a
	 * new InboxMapper. Every argument is bound as VARCHAR, so the number of arguments must equal
	 * the number of ? placeholders left in the SQL.
	 */
	private List<Inbox> getInbox(String sqlQueryParam, Object... params) {
		SqlQuery<Inbox> query = new SqlQuery<Inbox>(dataSource, sqlQueryParam) {
		    @Override
		    protected RowMapper<Inbox> newRowMapper(Object[] parameters, @SuppressWarnings("rawtypes") Map context) {
		        return new InboxMapper();
		    }
		    
		};
		// one VARCHAR parameter per placeholder
		for (int i = 0; i < params.length; i++) {
			query.declareParameter(new SqlParameter(Types.VARCHAR));
		}
		// With no arguments the empty array is passed, which suits SQL without placeholders.
		return query.execute(params);
	}
	
	/**
	 * Same structure as getInbox, but InboxMapperReferenceOnly turns each row into a single
	 * String, so the SQL only needs to select the reference column.
	 */
	private List<String> getInboxReferenceOnly(String sqlQueryParam, Object... params) {
		SqlQuery<String> query = new SqlQuery<String>(dataSource, sqlQueryParam) {
		    @Override
		    protected RowMapper<String> newRowMapper(Object[] parameters, @SuppressWarnings("rawtypes") Map context) {
		        return new InboxMapperReferenceOnly();
		    }
		    
		};
		// one VARCHAR parameter per placeholder
		for (int i = 0; i < params.length; i++) {
			query.declareParameter(new SqlParameter(Types.VARCHAR));
		}
		return query.execute(params);
	}
	
	/**
	 * COUNT(*) always yields exactly one row, so queryForObject does not hit the empty-result
	 * exception that the timestamp lookups catch. A result of 0 means the reference is not in
	 * inbox.
	 */
	public Integer countInboxReference(String reference) {
		Object[] params = {reference};
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.inbox WHERE reference = ?", params, Integer.class);	
	}
	
	/**
	 * Unread here means read_ais_date is null. read_date is not considered.
	 */
	public Integer countInboxUnread(String emailAddress) {
		Object[] params = {emailAddress};
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.inbox WHERE receiver = ? AND read_ais_date IS NULL", params, Integer.class);	
	}
	
	public List<Inbox> getInboxByTimestamp(String emailAddress, LocalDateTime timestamp) {
		// The timestamp is written into the SQL text through LocalDateTime.toString as ISO-8601
		// text, so only the receiver is bound. A null timestamp becomes the word null inside the
		// quotes.
		return getInbox(String.format("SELECT * FROM clickbox.inbox WHERE (receiver = ? AND date > '%s') ORDER BY date DESC", timestamp), emailAddress);
	}
	
	public List<Inbox> getInboxByReference(String emailAddress, String reference) {
		// LIMIT 1 means the list holds zero or one inbox row.
		return getInbox("SELECT * FROM clickbox.inbox WHERE (receiver = ? AND reference = ?) LIMIT 1", emailAddress, reference);
	}
	
	public List<Inbox> getInboxBySender(String emailAddress, String sender, LocalDateTime timestamp) {
		// Two bound values (receiver, then sender) match the two placeholders. The date bound is
		// formatted in, as in getInboxByTimestamp. Results are newest first.
		return getInbox(String.format("SELECT * FROM clickbox.inbox WHERE (receiver = ? AND sender = ? AND date > '%s') ORDER BY date DESC", timestamp), emailAddress, sender);
	}
	
	public List<Inbox> getInboxBySenderCgmNumber(String emailAddress, String senderCgmnumber, LocalDateTime timestamp) {
		// Same as getInboxBySender, but filters on sender_cgmnumber instead of the sender address.
		return getInbox(String.format("SELECT * FROM clickbox.inbox WHERE (receiver = ? AND sender_cgmnumber = ? AND date > '%s') ORDER BY date DESC", timestamp), emailAddress, senderCgmnumber);
	}
	
	public List<Inbox> getInboxByReadAis(String emailAddress, Boolean isRead) {
		// isRead is a Boolean that gets unboxed here, so a null argument throws
		// NullPointerException before any query runs. True selects rows with read_ais_date set,
		// and false selects rows without it.
		if (isRead) {
			return getInbox("SELECT * FROM clickbox.inbox WHERE (receiver = ? AND read_ais_date IS NOT NULL) ORDER BY date DESC", emailAddress);
		} else {
			return getInbox("SELECT * FROM clickbox.inbox WHERE (receiver = ? AND read_ais_date IS NULL) ORDER BY date DESC", emailAddress);
		}
	}
	
	public List<String> getInboxUnreadMessages(String emailAddress) {
		// This filters on read_date, unlike the read_ais_date checks above. It sorts ascending by
		// date and caps the result at three references, oldest first.
		return getInboxReferenceOnly("SELECT reference FROM clickbox.inbox WHERE (receiver = ? AND read_date IS NULL) ORDER BY date LIMIT 3", emailAddress);
	}
	
	public LocalDateTime getInboxLastTimestamp(String emailAddress) {
		try {
			// queryForObject throws EmptyResultDataAccessException when the receiver has no inbox
			// rows. The catch below turns that into null, which callers must handle.
			return jdbcTemplate.queryForObject("SELECT date FROM clickbox.inbox WHERE receiver = ? ORDER BY date DESC LIMIT 1", new Object[] {emailAddress}, LocalDateTime.class);
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}
	
	public LocalDateTime getOutboxLastTimestamp(String emailAddress) {
		try {
			// Latest send_date among this sender's rows with status 'S'. null means no such row
			// exists.
			return jdbcTemplate.queryForObject("SELECT send_date FROM clickbox.outbox WHERE sender = ? AND status = 'S' ORDER BY send_date DESC LIMIT 1", new Object[] {emailAddress}, LocalDateTime.class);
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}
	
	public LocalDateTime getOutboxLastTimestampForNewMessages(String emailAddress) {
		try {
			// Ascending order plus LIMIT 1 gives the earliest send_date among status 'N' rows. On
			// PostgreSQL, whose DISTINCT ON syntax this class also uses, null send_date values
			// sort last in ascending order.
			return jdbcTemplate.queryForObject("SELECT send_date FROM clickbox.outbox WHERE sender = ? AND status = 'N' ORDER BY send_date ASC LIMIT 1", new Object[] {emailAddress}, LocalDateTime.class);
		} catch (EmptyResultDataAccessException e) {
			return null;
		}
	}
	
	/**
	 * Same SqlQuery pattern as getInbox, producing rows through OutboxMapper. Each argument is
	 * bound as VARCHAR in the order of the placeholders.
	 */
	private List<Outbox> getOutbox(String sqlQueryParam, Object... params) {
		SqlQuery<Outbox> query = new SqlQuery<Outbox>(dataSource, sqlQueryParam) {
		    @Override
		    protected RowMapper<Outbox> newRowMapper(Object[] parameters, @SuppressWarnings("rawtypes") Map context) {
		        return new OutboxMapper();
		    }
		};
		// one VARCHAR parameter per placeholder
		for (int i = 0; i < params.length; i++) {
			query.declareParameter(new SqlParameter(Types.VARCHAR));
		}
		return query.execute(params);
	}
	
	public List<Outbox> getOutboxByTimestamp(String emailAddress, LocalDateTime timestamp) {
		// Only rows with status 'S' and a send_date after the formatted timestamp are returned,
		// newest first. The sender is the only bound value.
		return getOutbox(String.format("SELECT * FROM clickbox.outbox WHERE (status = 'S' AND sender = ? AND send_date > '%s') ORDER BY send_date DESC", timestamp), emailAddress);
	}
	
	/**
	 * Counts across all senders and statuses. 0 means no outbox row carries the reference.
	 */
	public Integer countOutboxReference(String reference) {
		Object[] params = {reference};
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.outbox WHERE reference = ?", params, Integer.class);	
	}	
		
	public List<Outbox> getOutboxByReference(String emailAddress, String reference) {
		// Requires status 'S', so a reference that exists only with another status yields an empty
		// list.
		return getOutbox("SELECT * FROM clickbox.outbox WHERE (status = 'S' AND sender = ? AND reference = ?) LIMIT 1", emailAddress, reference);
	}
	
	public List<Outbox> getOutboxByReceiver(String emailAddress, String receiver, LocalDateTime timestamp) {
		// Adds a receiver filter to getOutboxByTimestamp. Bound order is sender, then receiver.
		return getOutbox(String.format("SELECT * FROM clickbox.outbox WHERE (status = 'S' AND sender = ? AND receiver = ? AND send_date > '%s') ORDER BY send_date DESC", timestamp), emailAddress, receiver);
	}
	
	public List<Outbox> getOutboxByReceiverCgmNumber(String emailAddress, String receiverCgmnumber, LocalDateTime timestamp) {
		// Like getOutboxByReceiver, but matches receiver_cgmnumber instead of the receiver
		// address.
		return getOutbox(String.format("SELECT * FROM clickbox.outbox WHERE (status = 'S' AND sender = ? AND receiver_cgmnumber = ? AND send_date > '%s') ORDER BY send_date DESC", timestamp), emailAddress, receiverCgmnumber);
	}
	
	/**
	 * Declares no parameters, so it only runs SQL without placeholders.
	 */
	private List<Queue> getQueue(String sqlQueryParam) {
		SqlQuery<Queue> query = new SqlQuery<Queue>(dataSource, sqlQueryParam) {
		    @Override
		    protected RowMapper<Queue> newRowMapper(Object[] parameters, @SuppressWarnings("rawtypes") Map context) {
		        return new QueueMapper();
		    }
		};
		return query.execute();
	}
	
	public List<Queue> getQueueAll() {
		// No ORDER BY, so the row order is whatever the database returns.
		return getQueue("SELECT * FROM clickbox.queue");
	}
	
	/**
	 * Removes at most one row, since id is the generated key column. An unknown id changes nothing
	 * and raises no error.
	 */
	public void deleteFromQueue(Long id) {
		Object[] params = {id};
		jdbcTemplate.update("DELETE FROM clickbox.queue WHERE id = ?", params);			
	}
	
	public Integer countQueue() {
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.queue", Integer.class);			
	}
	
	/**
	 * Every outbox row regardless of sender or status, in unspecified order.
	 */
	public List<Outbox> getOutboxAll() {
		return getOutbox("SELECT * FROM clickbox.outbox");
	}
	
	public List<Outbox> getOutboxAllNew(String emailAddress) {
		// Ordering by the generated id returns 'N' rows in the order they were inserted.
		return getOutbox("SELECT * FROM clickbox.outbox WHERE sender = ? AND status = 'N' ORDER BY id ASC", emailAddress);
	}
	
	public List<Outbox> getOutboxReferences() {
		// Only id and reference are selected, yet the rows still go through the full OutboxMapper.
		return getOutbox("SELECT id, reference FROM clickbox.outbox");
	}
	
	/**
	 * The status decides which date column receives the timestamp. For example, DELIVERED with
	 * timestamp t sets status, delivery_date = t and dasta. Any status other than SEND or
	 * DELIVERED ignores the timestamp. A null status fails before any statement runs.
	 */
	public void updateOutboxStatus(String reference, OutboxStatus status, LocalDateTime timestamp, Boolean dasta) {
		// Order is status character, date, dasta, reference, matching the placeholders of the two
		// date-setting statements.
		Object[] params = {OutboxStatus.getStatusChar(status), timestamp, dasta, reference};
		// Same values without the timestamp, for the third statement, which has only three
		// placeholders.
		Object[] paramsNoTS = {OutboxStatus.getStatusChar(status), dasta, reference};
		
		if (status.equals(OutboxStatus.SEND)) {
			jdbcTemplate.update("UPDATE clickbox.outbox SET status = ?, send_date = ?, dasta = ? WHERE reference = ?", params);		
		} else if (status.equals(OutboxStatus.DELIVERED)) {
			jdbcTemplate.update("UPDATE clickbox.outbox SET status = ?, delivery_date = ?, dasta = ? WHERE reference = ?", params);		
		} else {
			// Every outbox row with this reference is updated, not just one.
			jdbcTemplate.update("UPDATE clickbox.outbox SET status = ?, dasta = ? WHERE reference = ?", paramsNoTS);
		}
	}
	
	public void updateOutboxMeta(SecureMailDto secureMail, LocalDateTime handshakeSendDate, String metaKey) {		
		Object[] params = {metaKey, secureMail.getMetaData(), handshakeSendDate, secureMail.getReference()};
		// Overwrites send_date with the handshake date and leaves status untouched. The lookup key
		// is the reference taken from the SecureMailDto.
		jdbcTemplate.update("UPDATE clickbox.outbox SET metakey = ?, metadata = ?, send_date = ? WHERE reference = ?", params);	
	}

	public void updateInboxReadDate(String reference, LocalDateTime timestamp) {
		Object[] params = {timestamp, reference};
		// The IS NULL condition keeps the first read time. A second call with a later timestamp
		// changes nothing.
		jdbcTemplate.update("UPDATE clickbox.inbox SET read_date = ? WHERE reference = ? AND read_date IS NULL", params);
	}
	
	public void updateInboxReadAisDate(String reference, LocalDateTime timestamp) {
		Object[] params = {timestamp, reference};
		// Overwrites read_ais_date on every call, unlike updateInboxReadDate.
		jdbcTemplate.update("UPDATE clickbox.inbox SET read_ais_date = ? WHERE reference = ?", params);
	}
	
	public void updateInboxReadDates(String reference, LocalDateTime timestamp) {
		Object[] params = {timestamp, timestamp, reference};
		// Sets both read columns to the same timestamp, overwriting earlier values. The array
		// repeats the timestamp once per placeholder.
		jdbcTemplate.update("UPDATE clickbox.inbox SET read_date = ?, read_ais_date = ? WHERE reference = ?", params);
	}
	
	public Integer countReferenceFromAttachments(String reference, String attachmentReference) {
		Object[] params = {reference, attachmentReference};
		// Matches the pair of reference and attachment_reference. A non-zero count means that
		// attachment is already stored for that message.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.attachments WHERE reference = ? AND attachment_reference = ?", params, Integer.class);	
	}
	
	public List<Attachments> getAttachmentsERepo(String reference) {
		// Only four columns are selected, for the attachments of one message reference.
		return getAttachments("SELECT id, attachment_name, attachment_erepo_file_id, attachment_erepo_file_repo FROM clickbox.attachments WHERE reference = ?", reference);
	}
	
	/**
	 * Same SqlQuery pattern, mapping rows with AttachmentsMapper. With no arguments, as from
	 * getAttachmentsFromDate, no parameters are declared.
	 */
	private List<Attachments> getAttachments(String sqlQueryParam, Object... params) {
		SqlQuery<Attachments> query = new SqlQuery<Attachments>(dataSource, sqlQueryParam) {
		    @Override
		    protected RowMapper<Attachments> newRowMapper(Object[] parameters, @SuppressWarnings("rawtypes") Map context) {
		        return new AttachmentsMapper();
		    }
		};
		// one VARCHAR parameter per placeholder
		for (int i = 0; i < params.length; i++) {
			query.declareParameter(new SqlParameter(Types.VARCHAR));
		}
		return query.execute(params);		
	}
	
	public Optional<String> getInstitutionKey(String uid) {
		Object[] params = {uid};
		// queryForList returns an empty list instead of throwing when nothing matches, so an
		// unknown uid yields Optional.empty. If the matching row's institutionkey is null,
		// findFirst throws NullPointerException.
		return jdbcTemplate.queryForList("SELECT institutionkey FROM clickbox.institutions WHERE vxinstitutionuid = ? LIMIT 1", params, String.class).stream().findFirst();
	}
	
	/**
	 * Same SqlQuery pattern, mapping rows with InstitutionsMapper.
	 */
	private List<Institutions> getInstitutions(String sqlQueryParam, Object... params) {
		SqlQuery<Institutions> query = new SqlQuery<Institutions>(dataSource, sqlQueryParam) {
		    @Override
		    protected RowMapper<Institutions> newRowMapper(Object[] parameters, @SuppressWarnings("rawtypes") Map context) {
		        return new InstitutionsMapper();
		    }
		    
		};
		// one VARCHAR parameter per placeholder
		for (int i = 0; i < params.length; i++) {
			query.declareParameter(new SqlParameter(Types.VARCHAR));
		}
		return query.execute(params);	
	}
	
	public List<Institutions> getInstitutionByUID(String uid) {
		// At most one institution per uid, because of LIMIT 1.
		return getInstitutions("SELECT * FROM clickbox.institutions WHERE vxinstitutionuid = ? LIMIT 1", uid);
	}
	
	public List<Institutions> getInstitutionByEmail(String email) {
		// At most one row even if several institutions share the email. Without ORDER BY, which
		// row wins is unspecified.
		return getInstitutions("SELECT * FROM clickbox.institutions WHERE email = ? LIMIT 1", email);
	}
	
	public List<Institutions> getInstitutionsAll() {
		return getInstitutions("SELECT * FROM clickbox.institutions");
	}
	
	public List<Institutions> getInstitutionsAllActive() {
		// active is compared to the literal true, so rows with a null active are excluded.
		return getInstitutions("SELECT * FROM clickbox.institutions WHERE active = true");
	}
	
	public List<Institutions> getInstitutionsActiveDistinctSapId() {
		// PostgreSQL DISTINCT ON keeps one row per (sapid, test) pair. For example, two active
		// rows with the same sapid and test false plus one with test true give two results. With
		// no ORDER BY, which row of each group is kept is unspecified.
		return getInstitutions("SELECT DISTINCT ON (sapid, test) * from clickbox.institutions WHERE (sapid IS NOT NULL AND active = true)");
	}
	
	public void updateInstitutions(Institutions institution) {
		// Thirteen values in placeholder order. The last one, vxinstitutionuid, is the WHERE key.
		// cgmnumber, institutionkey, email, language, test and sapid are not changed.
		Object[] params = {institution.isLifeRegistered(), institution.getLifeRegistrationDate(),
						   institution.isLifeActivated(), institution.getLifeActivationDate(),
						   institution.isClickboxActivationLink(), institution.getClickboxActivationLinkDate(),
						   institution.isClickboxActivated(), institution.getClickboxActivationDate(),
						   institution.isSuperpinCreated(), institution.getRegistrationMetadata(), 
						   institution.getRegistrationProtocol(), institution.isActive(), institution.getVxinstitutionuid()};
		
		jdbcTemplate.update("UPDATE clickbox.institutions SET life_registered = ?, life_registration_date = ?, life_activated = ?, life_activation_date = ?, clickbox_activation_link = ?, clickbox_activation_link_date = ?, clickbox_activated = ?, clickbox_activation_date = ?, superpin_created = ?, registration_metadata = ?, registration_protocol = ?, active = ? WHERE vxinstitutionuid = ?", params);
	}
	
	public void updateInstitutionStatus(String vxinstitutionuid, boolean active) {
		Object[] params = {active, vxinstitutionuid};
		// Updates every row carrying the uid. An unknown uid changes nothing.
		jdbcTemplate.update("UPDATE clickbox.institutions SET active = ? WHERE vxinstitutionuid = ?", params);	
	}
	
	public void updateInstitutionSapId(String cgmNumber, String sapid) {
		Object[] params = {sapid, cgmNumber};
		// Keyed by cgmnumber, so every institution row with that number gets the same sapid.
		jdbcTemplate.update("UPDATE clickbox.institutions SET sapid = ? WHERE cgmnumber = ?", params);	
	}
	
	public void updateInboxDeliveryDate(String receiver, LocalDateTime now) {
		Object[] params = {now, receiver};
		// Stamps all of the receiver's inbox rows that have no delivery_ais_date yet with the same
		// time. Rows already stamped keep their value.
		jdbcTemplate.update("UPDATE clickbox.inbox SET delivery_ais_date = ? WHERE receiver = ? AND delivery_ais_date IS NULL", params);	
	}
	
	public void updateInstitutionsNullTest() {
		// Replaces every null test flag with true. Running it again finds no rows to change.
		jdbcTemplate.update("UPDATE clickbox.institutions SET test = true WHERE test IS NULL");	
	}

	/**
	 * Returns 1 only when both the clickbox schema and its institutions table exist, otherwise 0.
	 * Schema names are unique, so schemaCount is 0 or 1.
	 */
	public Integer checkIfClickboxSchemaAndInstitutionsTableExists() {
		// Counts schemata named clickbox. The alias after COUNT(*) only renames the result column.
		Integer schemaCount = jdbcTemplate.queryForObject("SELECT COUNT(*) schema_name FROM information_schema.schemata WHERE schema_name = 'clickbox'", Integer.class);
		if (Objects.isNull(schemaCount))
			return 0;
		
		if (schemaCount == 1) {
			// Runs only when the schema exists, and returns the number of matching tables (0 or 1)
			// as the method's result.
			return jdbcTemplate.queryForObject("SELECT COUNT (*) FROM information_schema.tables WHERE table_schema = 'clickbox' AND table_name = 'institutions'", Integer.class);	
		} else { /* schema does not exist */ 
			return 0;
		}
	}
	
	/**
	 * Same SqlQuery pattern, mapping rows with ContractsMapper.
	 */
	private List<Contracts> getContracts(String sqlQueryParam, Object... params) {
		SqlQuery<Contracts> query = new SqlQuery<Contracts>(dataSource, sqlQueryParam) {
		    @Override
		    protected RowMapper<Contracts> newRowMapper(Object[] parameters, @SuppressWarnings("rawtypes") Map context) {
		        return new ContractsMapper();
		    }
		    
		};
		// one VARCHAR parameter per placeholder
		for (int i = 0; i < params.length; i++) {
			query.declareParameter(new SqlParameter(Types.VARCHAR));
		}
		return query.execute(params);	
	}
	
	/**
	 * Same SqlQuery pattern, mapping rows with ContractsAttachmentsMapper. Its caller selects a
	 * fixed list of columns, not *.
	 */
	private List<ContractsAttachments> getContractsAttachments(String sqlQueryParam, Object... params) {
		SqlQuery<ContractsAttachments> query = new SqlQuery<ContractsAttachments>(dataSource, sqlQueryParam) {
		    @Override
		    protected RowMapper<ContractsAttachments> newRowMapper(Object[] parameters, @SuppressWarnings("rawtypes") Map context) {
		        return new ContractsAttachmentsMapper();
		    }
		    
		};
		// one VARCHAR parameter per placeholder
		for (int i = 0; i < params.length; i++) {
			query.declareParameter(new SqlParameter(Types.VARCHAR));
		}
		return query.execute(params);	
	}
	
	public List<Contracts> getContractsAll() {
		return getContracts("SELECT * FROM clickbox.contracts");
	}
	
	public List<Contracts> getContractsDistinctSapId() {
		// Unlike the institutions variant, there is no WHERE clause, so every contract competes
		// for its (sapid, test) group.
		return getContracts("SELECT DISTINCT ON (sapid, test) * from clickbox.contracts");
	}
	
	public List<Contracts> getContractsBySapId(String sapId) {
		// All contracts for the sapid, in unspecified order.
		return getContracts("SELECT * FROM clickbox.contracts WHERE sapid = ?", sapId);
	}
	
	public List<Contracts> getContractsNotDelivered() {
		// Contracts whose delivered column is still null. updateContractsSnapshot is what sets
		// that column.
		return getContracts("SELECT * FROM clickbox.contracts WHERE delivered IS NULL");
	}
	
	public List<ContractsAttachments> getContractsAttachmentsBySapId(String sapId) {
		// Newest attachment first for the given sapid.
		return getContractsAttachments("SELECT sapid,guid,ico,erepo_file_id,erepo_file_repo,date FROM clickbox.contracts_attachments WHERE sapid = ? ORDER BY date DESC", sapId);
	}
	
	public Integer countContractsByGuid(String guid) {
		Object[] params = {guid};
		// A count above 0 means a contract with this guid already exists.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.contracts WHERE guid = ?", params, Integer.class);	
	}
	
	public Integer countContractsAttachmentsByGuid(String guid) {
		Object[] params = {guid};
		// Same check against contracts_attachments.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.contracts_attachments WHERE guid = ?", params, Integer.class);	
	}
	
	public void updateContractsSnapshot(Contracts contract) {
		Object[] params = {contract.getSnapshot(), contract.getDelivered(), contract.getGuid()};
		// Both snapshot and delivered are overwritten from the DTO, so a null delivered puts the
		// contract back into getContractsNotDelivered.
		jdbcTemplate.update("UPDATE clickbox.contracts SET snapshot = ?, delivered = ? WHERE guid = ?", params);	
	}
	
	/**
	 * Inserts all seven listed columns, with test taken from isTest as a boolean.
	 */
	public void addToContracts(Contracts contract) {
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
        		  .withSchemaName("clickbox")
                  .withTableName("contracts")
                  .usingColumns("sapid", "guid", "datatype", "ordered", "test", "delivered", "snapshot")
                  .usingGeneratedKeyColumns("id");

        Map<String, Object> item = new HashMap<>();
        item.put("sapid", contract.getSapid());
        item.put("guid", contract.getGuid());
        item.put("datatype", contract.getDatatype());
        item.put("ordered", contract.getOrdered());
        item.put("test", contract.isTest());
        item.put("delivered", contract.getDelivered());
        item.put("snapshot", contract.getSnapshot());

        jdbcInsert.execute(item);		
	}
	
	/**
	 * The DTO's getFileid and getRepository are stored in erepo_file_id and erepo_file_repo.
	 */
	public void addToContractsAttachments(ContractsAttachments contractAttachment) {
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
        		  .withSchemaName("clickbox")
                  .withTableName("contracts_attachments")
                  .usingColumns("sapid", "guid", "ico", "erepo_file_id", "erepo_file_repo", 
                		        "date")
                  .usingGeneratedKeyColumns("id");
        
        Map<String, Object> item = new HashMap<>();
        item.put("sapid", contractAttachment.getSapid());
        item.put("guid", contractAttachment.getGuid());
        item.put("ico", contractAttachment.getIco());
        item.put("erepo_file_id", contractAttachment.getFileid());
        item.put("erepo_file_repo", contractAttachment.getRepository());
        item.put("date", contractAttachment.getDate());

        jdbcInsert.execute(item);		
	}
	
	public Integer countParticipantsByCgmnumber(String cgmNumber) {
		Object[] params = {cgmNumber};
		// Counts rows with this cgmnumber. A value above 0 means a participant with that number
		// exists.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.participants WHERE cgmnumber = ?", params, Integer.class);	
	}
	
	public void addToParticipants(Participants participants) {
        // Writes the five listed columns, with names used as they stand in the table.
        SimpleJdbcInsert jdbcInsert = new SimpleJdbcInsert(jdbcTemplate)
        		  .withSchemaName("clickbox")
                  .withTableName("participants")
                  .usingColumns("cgmnumber", "email", "zarizeni", "pracoviste", "test")
                  .usingGeneratedKeyColumns("id");
        
        Map<String, Object> item = new HashMap<>();
        item.put("cgmnumber", participants.getCgmnumber());
        item.put("email", participants.getEmail());
        item.put("zarizeni", participants.getZarizeni());
        item.put("pracoviste", participants.getPracoviste());
        item.put("test", participants.isTest());
        
        jdbcInsert.execute(item);	
	}
	
	public void updateParticipants(Participants participants) {
		Object[] params = {participants.getEmail(), participants.getZarizeni(), participants.getPracoviste(), participants.getCgmnumber()};
		// The WHERE key is cgmnumber, placed last in the array. The test column is not updated.
		jdbcTemplate.update("UPDATE clickbox.participants SET email = ?, zarizeni = ?, pracoviste = ? WHERE cgmnumber = ?", params);	
	}

	/**
	 * Same SqlQuery pattern, mapping rows with ParticipantsMapper.
	 */
	private List<Participants> getParticipants(String sqlQueryParam, Object... params) {
		SqlQuery<Participants> query = new SqlQuery<Participants>(dataSource, sqlQueryParam) {
		    @Override
		    protected RowMapper<Participants> newRowMapper(Object[] parameters, @SuppressWarnings("rawtypes") Map context) {
		        return new ParticipantsMapper();
		    }
		};
		// one VARCHAR parameter per placeholder
		for (int i = 0; i < params.length; i++) {
			query.declareParameter(new SqlParameter(Types.VARCHAR));
		}
		return query.execute(params);	
	}
	
	public List<Participants> getParticipantsByCgmnumber(String cgmNumber) {
		// Can return several rows, because cgmnumber is only filtered and not limited.
		return getParticipants("SELECT * FROM clickbox.participants WHERE cgmnumber = ?", cgmNumber);
	}
	
	public List<Participants> getParticipantsByEmail(String email, boolean isTest) {
		// The boolean is formatted into the SQL as the literal true or false, and only the email
		// is bound.
		return getParticipants(String.format("SELECT * FROM clickbox.participants WHERE email = ? AND test = %s", isTest), email);
	}
	
	public String getDastaReportTypeByReference(String attachmentReference) {
		Object[] params = {attachmentReference};
		// queryForObject throws EmptyResultDataAccessException when no row matches and
		// IncorrectResultSizeDataAccessException when several do. Neither is caught here.
		return jdbcTemplate.queryForObject("SELECT report_type FROM clickbox.dasta WHERE attachment_reference = ?", params, String.class);	
	}
	
	public void updateAttachmentsErepoSetNull(String fileId) {
		Object[] params = {fileId};
		// Clears both columns on every attachment that points at the file id, leaving the rows
		// themselves in place.
		jdbcTemplate.update("UPDATE clickbox.attachments SET attachment_erepo_file_id = null, attachment_erepo_file_repo = null WHERE attachment_erepo_file_id = ?", params);
	}

	public List<Attachments> getAttachmentsFromDate(LocalDateTime fromDate) {
		// The date is formatted into the SQL, so no argument is passed and the helper declares no
		// parameters. The comparison is strictly greater than the given date.
		return getAttachments(String.format("SELECT * FROM clickbox.attachments WHERE attachment_date > '%s'", fromDate));
	}
	
	public Integer countInstitutions() {
		// Total number of institution rows, active or not.
		return jdbcTemplate.queryForObject("SELECT COUNT(*) FROM clickbox.institutions", Integer.class);	
	}
}
