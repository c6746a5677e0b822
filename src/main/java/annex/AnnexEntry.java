/*
 * Holds one attachment row as plain fields with getters and setters. The string fields start as
 * empty strings and the times start as null. The only values it derives are the file path and
 * whether the name looks like an image.
 */
package annex;

import java.util.Calendar;

/**
 * An attachment file of a thing (tbAnnexFile). The file lies in the annex folder under its name.
 */
public class AnnexEntry {

    private String fileId = "";
    private String thingId = "";
    private String recurId = "";
    private String fileName = "";
    private Calendar lastModify = null;
    private Calendar createTime = null;
    private boolean fromCloud = false;

    public String getFileId() { return fileId; }

    public void setFileId(String fileId) { this.fileId = fileId; }

    public String getThingId() { return thingId; }

    public void setThingId(String thingId) { this.thingId = thingId; }

    public String getRecurId() { return recurId; }

    public void setRecurId(String recurId) { this.recurId = recurId; }

    public String getFileName() { return fileName; }

    public void setFileName(String fileName) { this.fileName = fileName; }

    public Calendar getLastModify() { return lastModify; }

    public void setLastModify(Calendar lastModify) { this.lastModify = lastModify; }

    public Calendar getCreateTime() { return createTime; }

    public void setCreateTime(Calendar createTime) { this.createTime = createTime; }

    public boolean isFromCloud() { return fromCloud; }

    public void setFromCloud(boolean fromCloud) { this.fromCloud = fromCloud; }

    /** The path under the annex folder. */
    public String getFilePath() {
        // The path is the bare file name, so whatever resolves it must join it to the annex folder
        // itself.
        return fileName;
    }

    public boolean isImage() {
        // A null name counts as empty and gives false. Lowercasing lets "Photo.JPG" match, while
        // "notes.txt" or a name with no extension does not.
        String name = fileName == null ? "" : fileName.toLowerCase();
        return name.matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)$");
    }
}
