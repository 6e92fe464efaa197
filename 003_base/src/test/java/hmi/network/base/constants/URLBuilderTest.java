/*
 * Checks the exact URLs that URLBuilder's chained setters produce for an upload and a download,
 * and that an incomplete builder is refused.
 */
package hmi.network.base.constants;

import static org.junit.jupiter.api.Assertions.*;

import hmi.network.base.constants.URLBuilder.FileType;
import hmi.network.base.constants.URLBuilder.Format;
import hmi.network.base.constants.URLBuilder.Location;
import hmi.network.base.constants.URLBuilder.Mode;
import org.junit.jupiter.api.Test;

class URLBuilderTest {

    @Test
    void buildsUploadAndDownloadUrls() {
        // setAbsoluteURL puts scheme and host in front of the page, and for an upload the location
        // NMV is written as destination=nvm.
        assertEquals("https://192.0.2.1/upload.html?filetype=config&destination=nvm&profile=p1",
                URLBuilder.create().setMode(Mode.UPLOAD).setFileType(FileType.CONFIG)
                        .setLocation(Location.NMV).setProfileName("p1")
                        .setAbsoluteURL("https", "192.0.2.1").build());
        // Without setAbsoluteURL the URL stays relative; for a download the location becomes
        // source=, and an empty profile name adds no profile parameter.
        assertEquals("/download.html?filetype=systemlog&format=csv&source=running-config",
                URLBuilder.create().setMode(Mode.DOWNLOAD).setFileType(FileType.SYSTEM_LOG)
                        .setFormat(Format.CSV).setLocation(Location.RUNNING_CONFIG).setProfileName("").build());
        // A mode alone is not enough: build throws IllegalArgumentException when no file type is
        // set.
        assertThrows(IllegalArgumentException.class, () -> URLBuilder.create().setMode(Mode.UPLOAD).build());
    }
}
