/*
 * Groups directory handling, whole-file byte reading, writing and deletion, and the current date
 * behind one interface, so implementations can supply their own file system and clock.
 */
package com.cz.cgm.clickboxserver.army;

import java.io.IOException;
import java.nio.file.Path;
import java.time.LocalDate;

public interface IOperatingSystemOperations {
	boolean directoryExists(Path directory);
	void directoryCreate(Path directory) throws IOException;
	String[] getFileList(Path directory);
	void deleteFile(Path file) throws IOException;
	byte[] getFileContent(Path file) throws IOException;
	void setFileContent(Path file, byte[] content) throws IOException;
	LocalDate today();
}
