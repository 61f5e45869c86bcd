package ibc.mobile.agroformap.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A server folder listing, parsed by Gson from {"files":[{"name","type","modified","size"}]}.
 */
public class RemoteDirectory {

    @SerializedName("files")
    private List<RemoteFile> remoteFiles;

    public List<RemoteFile> getRemoteFiles() {
        return remoteFiles;
    }
}
