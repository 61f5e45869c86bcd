package ibc.mobile.agroformap.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * One entry of a server listing. modified is epoch milliseconds and size is in bytes; Gson also
 * reads them from quoted numbers. state is not in the JSON: DirectoryViewModel sets it from the
 * local copy, 0 none, 1 up to date, 2 the server's is newer.
 */
public class RemoteFile {

    @SerializedName("name")
    private String name;

    @SerializedName("modified")
    private long modified;

    @SerializedName("size")
    private Integer size;

    private transient Integer state = 0;

    public String getName() {
        return name;
    }

    public long getModified() {
        return modified;
    }

    public Integer getSize() {
        return size;
    }

    public Integer getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
