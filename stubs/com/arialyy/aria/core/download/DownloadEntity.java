/* Part of the small replacement for the old Aria download API (see Aria): what a task downloads, and where. */
package com.arialyy.aria.core.download;

import java.io.File;

public class DownloadEntity {

    String downloadPath;

    public String getFileName() {
        return new File(downloadPath).getName();
    }

    public String getDownloadPath() {
        return downloadPath;
    }
}
