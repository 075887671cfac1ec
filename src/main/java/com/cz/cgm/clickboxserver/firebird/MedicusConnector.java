/*
 * Reads and writes the MEDINETIN and MEDINETOUT tables of a Firebird database over JDBC. Each
 * public method opens its own connection through getFBConnection and closes it in a finally block.
 * When no connection can be opened, the method returns an empty collection, null or false, or does
 * nothing. Outgoing rows are fetched by getMedinetOut and later marked by updateMedinetOut, and
 * their attachment data can be read or partly cleared. Incoming messages go through setMedinetIn,
 * which inserts one MEDINETIN row per DTO, loads attachment files from disk into
 * MEDINETIN_ATTACHMENT, deletes those files and then rewrites the parent row through
 * updateMedinetIn.
 */
package com.cz.cgm.clickboxserver.firebird;

import com.cz.cgm.clickboxapi.common.exception.ClickboxException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.io.FilenameUtils;
import org.firebirdsql.ds.FBSimpleDataSource;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps only the connection string; no connection or statement survives between calls, so the
 * public methods can be called in any order.
 */
public class MedicusConnector {

    private static final Logger logger = LoggerFactory.getLogger(MedicusConnector.class);

    /**
     * The seven placeholders are filled by setMedinetIn in this column order; the row ID is not
     * set here but read back as the generated key.
     */
    private static final String INSERT_MEDINETIN = "INSERT INTO MEDINETIN (PRIJEMCE, ODESILATEL, TYP, DATA_CB, DATUM, CGMNUMBER_PRIJEMCE, CGMNUMBER_ODESILATEL) "
            + "VALUES (?, ?, ?, ?, ?, ?, ?)";

    private static final String INSERT_MEDINETIN_ATTACHMENT = "INSERT INTO MEDINETIN_ATTACHMENT (ID_MEDINETIN, FILE_NAME, FILE_EXT, FILE_TYPE, DATA) "
            + "VALUES (?, ?, ?, ?, ?)";

    /**
     * Parameters are TYP, JMENOPAC, RODCIS and then the ID of the MEDINETIN row, as
     * updateMedinetIn binds them.
     */
    private static final String UPDATE_MEDINETIN = "UPDATE MEDINETIN SET TYP = ?, JMENOPAC = ?, RODCIS = ? WHERE ID = ?";

    /**
     * Picks rows not yet handled, meaning STAV is NULL or 0 and DATA_CB is present; once
     * updateMedinetOut sets STAV to 11 or -1, those rows no longer match.
     */
    private static final String SELECT_MEDINETOUT = "SELECT ID, STAV, DATA_CB FROM MEDINETOUT "
            + "WHERE ((STAV IS NULL OR (STAV = 0)) AND DATA_CB IS NOT NULL)";

    private static final String SELECT_MEDINETOUT_ATTACHMENT = "SELECT DATA FROM MEDINETOUT_ATTACHMENT WHERE FILE_ID = ?";

    private static final String UPDATE_MEDINETOUT = "UPDATE MEDINETOUT SET STAV = ?, CASOUT = ?, ERR_CB = ? WHERE ID = ?";

    /**
     * Clears DATA for every attachment of the file except types H, L, D and E; a row whose
     * ATTACH_INT_TYP is NULL makes the comparisons unknown in SQL, so its DATA is kept too.
     */
    private static final String UPDATE_MEDINETOUT_ATTACHMENT = "UPDATE MEDINETOUT_ATTACHMENT SET DATA = null "
            + "WHERE (FILE_ID = ? AND ATTACH_INT_TYP <> 'H' AND ATTACH_INT_TYP <> 'L' AND ATTACH_INT_TYP <> 'D' AND ATTACH_INT_TYP <> 'E')";

    /**
     * Passed unchanged to FBSimpleDataSource.setDatabase on every connection attempt.
     */
    private final String connectionString;

    public MedicusConnector(String connectionString) {
        this.connectionString = connectionString;
    }

    /**
     * Metoda vraci kolekci objektu MedinetOutDto z databaze. Pokud neni pripojeni k databazi ustanoveno, vraci prazdnou kolekci.
     * @return kolekce objektu MedinetOutDto
     */
    public Collection<MedinetOutDto> getMedinetOut() {
        // May be null when the connection failed; the empty list created below is then returned.
        Connection fbConnection = getFBConnection();
        PreparedStatement preparedStatement;
        ResultSet resultSet;

        Collection<MedinetOutDto> medinetOutDtoCollection = new ArrayList<>();

        try {
            if (Objects.nonNull(fbConnection)) {
                preparedStatement = fbConnection.prepareStatement(SELECT_MEDINETOUT);
                resultSet = preparedStatement.executeQuery();
                try {
                    while (resultSet.next()) {
                        MedinetOutDto medinetOutDto = new MedinetOutDto();
                        medinetOutDto.setId(resultSet.getLong("ID"));
                        // getInt returns 0 for SQL NULL, so a row selected because STAV is NULL
                        // arrives with stav 0.
                        medinetOutDto.setStav(resultSet.getInt("STAV"));
                        medinetOutDto.setDatacb(resultSet.getString("DATA_CB"));
                        medinetOutDtoCollection.add(medinetOutDto);
                    }
                } finally {
                    resultSet.close();
                    preparedStatement.close();
                }
            }
        } catch (SQLException sqlException) {
            logger.error("getMedinetOut - "+sqlException.getMessage());
            // The outer finally still closes the connection before the ClickboxException reaches
            // the caller.
            throw new ClickboxException(sqlException.getMessage());
        } finally {
            try {
                if (Objects.nonNull(fbConnection)) {
                    fbConnection.close();
                }
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        }

        return medinetOutDtoCollection;
    }

    /**
     * Metoda vraci pole byte z databaze. Pokud neni pripojeni k databazi ustanoveno, vraci hodnotu null.
     * @param id - id souboru prilohy
     * @return pole byte
     */
    public byte[] getMedinetOutAttachment(String id) {
        Connection fbConnection = getFBConnection();
        PreparedStatement preparedStatement;
        ResultSet resultSet;

        byte[] result = null;

        try {
            if (Objects.nonNull(fbConnection)) {
                preparedStatement = fbConnection.prepareStatement(SELECT_MEDINETOUT_ATTACHMENT);
                preparedStatement.clearParameters();
                preparedStatement.setString(1, id);
                resultSet = preparedStatement.executeQuery();

                try {
                    // With several rows for one FILE_ID the last row's DATA wins; with none,
                    // result stays null, the same value as when no connection exists.
                    while (resultSet.next()) {
                        result = resultSet.getBytes("DATA");
                    }
                } finally {
                    resultSet.close();
                    preparedStatement.close();
                }
            }
        } catch (SQLException sqlException) {
            logger.error("getMedinetOutAttachment - "+sqlException.getMessage());
            throw new ClickboxException(sqlException.getMessage());
        } finally {
            try {
                if (Objects.nonNull(fbConnection)) {
                    fbConnection.close();
                }
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Metoda aktualizuje konkretni zaznamy v databazi. Pokud neni pripojeni k databazi ustanoveno, ukonci se bez navratove hodnoty.
     * @param medinetOutUpdates - seznam map s id zaznamu a pripadnou chybou
     */
    public void updateMedinetOut(List<Map<String, Object>> medinetOutUpdates) {
        Connection fbConnection = getFBConnection();

        try {
            if (Objects.nonNull(fbConnection)) {
                // Each map needs an "id" entry; "error" is optional and decides the status
                // written.
                medinetOutUpdates.forEach(map -> {
                    try {
                        PreparedStatement preparedStatement = fbConnection.prepareStatement(UPDATE_MEDINETOUT);
                        preparedStatement.clearParameters();

                        // No error gives STAV 11 with ERR_CB NULL; an error gives STAV -1 with its
                        // String.valueOf text. Both store the current local time in CASOUT.
                        if (Objects.isNull(map.get("error"))) {
                            preparedStatement.setInt(1, 11);
                            preparedStatement.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
                            preparedStatement.setString(3, null);
                        } else {
                            preparedStatement.setInt(1, -1);
                            preparedStatement.setTimestamp(2, Timestamp.valueOf(LocalDateTime.now()));
                            preparedStatement.setString(3, String.valueOf(map.get("error")));
                        }

                        // The id goes through String.valueOf, so a Long 42 or the text "42" both
                        // become 42. A missing id becomes "null", and parseLong throws
                        // NumberFormatException, which is not caught here and ends the loop.
                        preparedStatement.setLong(4, Long.parseLong(String.valueOf(map.get("id"))));

                        try {
                            preparedStatement.executeUpdate();
                        } finally {
                            preparedStatement.close();
                        }
                    } catch (SQLException e) {
                        logger.error("updateMedinetOut - "+e.getMessage());
                        e.printStackTrace();
                    }
                });
            }
        } finally {
            try {
                if (Objects.nonNull(fbConnection)) {
                    fbConnection.close();
                }
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        }
    }


    /**
     * Metoda vymaze vybrana data prilohic
     * @param id - id souboru prilohy
     * @return false, pokud neni pripojeni k databazi ustanoveno
     */
    public boolean updateMedinetOutAttachment(String id) {
        Connection fbConnection = getFBConnection();
        PreparedStatement preparedStatement;

        try {
            if (Objects.nonNull(fbConnection)) {
                try {
                    preparedStatement = fbConnection.prepareStatement(UPDATE_MEDINETOUT_ATTACHMENT);
                    preparedStatement.clearParameters();
                    preparedStatement.setString(1, id);

                    try {
                        preparedStatement.executeUpdate();
                    } finally {
                        preparedStatement.close();
                    }
                } catch (SQLException e) {
                    logger.error("updateMedinetOutAttachment - "+e.getMessage());
                }
                return true;
            }
            return false;
        } finally {
            try {
                if (Objects.nonNull(fbConnection)) {
                    fbConnection.close();
                }
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        }
    }


    /**
     * Metoda slouzi pro update konkretniho klicoveho zaznamu v databazi. Pokud neni pripojeni k databazi ustanoveno, vraci false.
     * @param fileType
     * @param patientName
     * @param patientSSN
     * @param id - predany id objektu MedinetInDto
     */
    public boolean updateMedinetIn(Integer fileType, String patientName, String patientSSN, Integer id) {

        // Opens a connection of its own even when called from addAttachmentsToMedinetInAttachment
        // while the caller's connection is still open.
        Connection fbConnection = getFBConnection();
        PreparedStatement preparedStatement;

        try {
            if(Objects.nonNull(fbConnection)) {
                try {
                    preparedStatement = fbConnection.prepareStatement(UPDATE_MEDINETIN);
                    preparedStatement.clearParameters();
                    // fileType and id are unboxed, so passing null throws NullPointerException
                    // before any SQL runs.
                    preparedStatement.setInt(1, fileType);
                    preparedStatement.setString(2, patientName);
                    preparedStatement.setString(3, patientSSN);
                    preparedStatement.setInt(4, id);

                    try {
                        preparedStatement.executeUpdate();
                    } finally {
                        preparedStatement.close();
                    }

                } catch (SQLException sqlException) {
                    sqlException.printStackTrace();
                }
                return true;
            }
            return false;
        } finally {
            try {
                if (Objects.nonNull(fbConnection)) {
                    fbConnection.close();
                }
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        }
    }


    /**
     * Pomocna metoda, ktera rozesila do Medicuse prichozi zpravy
     * @param medinetInDtoCollection - predany objekt kolekce MedinetInDto
     */
    public void setMedinetIn(Collection<MedinetInDto> medinetInDtoCollection, List<Map<String, String>> attachmentList) {
        // One prepared statement is reused for every DTO. Each row is inserted with TYP 2, which
        // addAttachmentsToMedinetInAttachment later overwrites through updateMedinetIn. A failed
        // insert is rethrown as ClickboxException.
        Connection fbConnection = getFBConnection();
        PreparedStatement preparedStatement;

        try {
            if (Objects.nonNull(fbConnection)) {
                preparedStatement = fbConnection.prepareStatement(INSERT_MEDINETIN, Statement.RETURN_GENERATED_KEYS);
                try {
                    // Every DTO gets the same attachmentList. Files are deleted after a successful
                    // insert, so for a later DTO reading the same path fails; the failure is
                    // logged and the row keeps no attachment.
                    medinetInDtoCollection.forEach(medinetInDto -> {
                        try {
                            preparedStatement.clearParameters();
                            preparedStatement.setString(1, medinetInDto.getReceiver());
                            preparedStatement.setString(2, medinetInDto.getSender());
                            preparedStatement.setInt(3, 2);
                            // getBytes uses the platform default charset. A null datacb or date
                            // throws NullPointerException, which is not an SQLException and passes
                            // through the lambda unchanged.
                            preparedStatement.setBytes(4, medinetInDto.getDatacb().getBytes());
                            preparedStatement.setTimestamp(5, Timestamp.valueOf(medinetInDto.getDate()));
                            preparedStatement.setString(6, medinetInDto.getCgmnumberReceiver());
                            preparedStatement.setString(7, medinetInDto.getCgmnumberSender());

                            int affectedRows = preparedStatement.executeUpdate();
                            if (affectedRows == 0) {
                                logger.error("setMedinetIn - 0 affected rows");
                            } else {
                                // Available because the statement was prepared with
                                // RETURN_GENERATED_KEYS; column 1 holds the new MEDINETIN ID,
                                // which links the attachments.
                                ResultSet resultSet = preparedStatement.getGeneratedKeys();
                                try {
                                    if (resultSet.next()) {
                                        int newObjectId = resultSet.getInt(1);
                                        // Attachments are written on the same connection; a false
                                        // result is only logged and does not stop the remaining
                                        // DTOs.
                                        if (!addAttachmentsToMedinetInAttachment(fbConnection, newObjectId, attachmentList)) {
                                            logger.error("setMedinetIn - insert error");
                                        }
                                    } else {
                                        logger.error("setMedinetIn - no Id generated");
                                    }
                                } finally {
                                    resultSet.close();
                                }
                            }
                        } catch (SQLException e) {
                            logger.error("setMedinetIn - " + e.getMessage());
                            throw new ClickboxException(e.getMessage());
                        }
                    });
                } finally {
                    preparedStatement.close();
                }
            }

        } catch (SQLException sqlException) {
            logger.error(sqlException.getMessage());
            throw new ClickboxException(sqlException.getMessage());
        } finally {
            try {
                if (Objects.nonNull(fbConnection)) {
                    fbConnection.close();
                }
            } catch (SQLException sqlException) {
                sqlException.printStackTrace();
            }
        }
    }


    /**
     * Privatni metoda pro naplneni objektu MedynetInDto a jeho nasledne ulozeni do databaze Medicus. V pripade neuspechu logovani.
     * @param idMedinetin - id predchazejicho objektu (medinetin)
     * @param attachmentList - objekt obsahujici pole priloh a jejich cesty
     * @return vraci navratovou hodnotu typu boolean
     */
    private boolean addAttachmentsToMedinetInAttachment(Connection dbFBConnection, Integer idMedinetin, List<Map<String, String>> attachmentList) {
        // Atomic holders let the forEach lambda change values that plain locals could not.
        AtomicBoolean addingResult = new AtomicBoolean(true);
        AtomicReference<Integer> fileType = new AtomicReference<>(0);
        AtomicReference<String> patient_name = new AtomicReference<>("");
        AtomicReference<String> patient_ssn = new AtomicReference<>("");

        attachmentList.forEach(attachmentMap -> {
            try {
                // Name and SSN come from the last map that carries them, and the file type from
                // the last map processed. For example, maps typed "REPORT" then "Result" leave
                // type 3 for the parent row.
                if(Objects.nonNull(attachmentMap.get("patient_name"))) {
                    patient_name.set(attachmentMap.get("patient_name"));
                }

                if(Objects.nonNull(attachmentMap.get("patient_ssn"))) {
                    patient_ssn.set(attachmentMap.get("patient_ssn"));
                }

                // "filepath" is required; Paths.get rejects a null string with
                // NullPointerException, which the catch below does not handle.
                Path path = Paths.get(attachmentMap.get("filepath"));

                PreparedStatement preparedStatement = dbFBConnection.prepareStatement(INSERT_MEDINETIN_ATTACHMENT, Statement.RETURN_GENERATED_KEYS);
                preparedStatement.clearParameters();
                preparedStatement.setInt(1, idMedinetin);
                preparedStatement.setString(2, String.valueOf(path.getFileName()));
                preparedStatement.setString(3, FilenameUtils.getExtension(String.valueOf(path.getFileName())));


                Integer type = convertFileTypeStrToInt(attachmentMap.get("filetype"));
                preparedStatement.setInt(4, type);
                // Set before the file is read, so the type still reaches updateMedinetIn when
                // reading or inserting this attachment fails.
                fileType.set(type);

                preparedStatement.setBytes(5, Files.readAllBytes(path));

                try {
                    int affectedRows = preparedStatement.executeUpdate();
                    if (affectedRows == 0) {
                        logger.error("addAttachmentsToMedinetInAttachment - 0 affected rows");
                        addingResult.set(false);
                    } else {
                        // The source file is removed only after a row was inserted; on any failure
                        // it stays on disk.
                        Files.deleteIfExists(path);
                    }
                } finally {
                    preparedStatement.close();
                }
            } catch (IOException | SQLException e) {
                logger.error("addAttachmentsToMedinetInAttachment - " + e.getMessage());
                addingResult.set(false);
            }
        });

        // Runs even when the list is empty; the row then gets type 0 and empty name and SSN.
        if(!updateMedinetIn(fileType.get(), patient_name.get(), patient_ssn.get(), idMedinetin)) logger.error("addAttachmentsToMedinetInAttachment - nelze provést update údajů přílohy " + idMedinetin);

        return addingResult.get();
    }


    /**
     * Case-insensitive substring test in the order REPORT, REQUEST, RESULT, so "REPORT_RESULT"
     * gives 1; null or no match gives 0.
     */
    private Integer convertFileTypeStrToInt(String typeName) {
        if( Objects.isNull(typeName)) {
            return 0;
        } else if(typeName.toUpperCase().contains("REPORT")) {
            return 1;
        } else if(typeName.toUpperCase().contains("REQUEST")) {
            return 2;
        } else if(typeName.toUpperCase().contains("RESULT")) {
            return 3;
        } else return 0; // neznamý file type
    }


    /**
     * Builds a new data source on every call. On SQLException it logs and returns null, which
     * every caller checks before use.
     */
    public Connection getFBConnection() {
        try {
            Properties prop = getConnectionProperties();
            FBSimpleDataSource dataSource = new FBSimpleDataSource();
            dataSource.setDatabase(connectionString);
            dataSource.setEncoding(prop.getProperty("encoding"));
            return dataSource.getConnection(prop.getProperty("user"), prop.getProperty("password"));
        } catch (SQLException sqlException) {
            logger.error("getFBConnection - "+sqlException.getMessage());
        }
        return null;
    }

    /**
     * User, password and encoding are fixed here; WIN1250 is the character set the driver uses for
     * the connection.
     */
    private Properties getConnectionProperties() {
        Properties prop = new Properties();
        prop.setProperty("user", "MEDISR");
        prop.setProperty("password", "<db-password>");
        prop.setProperty("role", "ADMIN");
        prop.setProperty("encoding", "WIN1250");
        return prop;
    }

    public Path getRepositoryPath(Connection dbFBConnection, String databasePath) {

        // Eight digits, year then month then day, naming the per-day subfolder.
        String folderDate = DateTime.now().toString("yyyyMMdd");
        // Keeps what follows "/3050:", so "host/3050:/data/db.fdb" gives "/data/db.fdb"; without
        // the marker, indexOf gives -1 and the cut starts at index 5.
        String subPathFile = databasePath.substring(databasePath.indexOf("/3050:")+6);

        logger.info("localpath> "+subPathFile);

        // Fallback root is the parent folder of that file path; a bare file name has no parent and
        // throws NullPointerException.
        String subPathFolder = String.valueOf(Paths.get(subPathFile).getParent().toAbsolutePath());

        // A row from A_GETROOT replaces the fallback, and the last row wins. An SQL error is
        // logged and leaves the fallback in place.
        try (PreparedStatement prepStatement = dbFBConnection.prepareStatement("SELECT A_GETROOT() from RDB$DATABASE");
             ResultSet result = prepStatement.executeQuery()) {
            while (result.next()) {
                subPathFolder = result.getString("A_GETROOT");
            }
        } catch (SQLException sqlException) {
            logger.error(sqlException.getMessage());
        }

        // createDirectory makes only one level, so eParafa must exist before the dated folder
        // inside it is created, which is why the parent is checked first.
        Path pathParent = Paths.get(subPathFolder, "eParafa");
        Path path = Paths.get(subPathFolder, "eParafa", folderDate);


        try {
            if(Files.notExists(pathParent)) Files.createDirectory(pathParent);
            if(Files.notExists(path)) Files.createDirectory(path);
            return path;
        } catch (IOException ioException) {
            logger.error(ioException.getMessage());
        }

        // Returned when either folder cannot be created, including one created by someone else
        // between check and create.
        return null;
    }
}
