package ibc.mobile.agroformap.utils;

import java.net.MalformedURLException;
import java.net.URL;

import org.mapsforge.core.model.Tile;
import org.mapsforge.map.layer.download.tilesource.OnlineTileSource;

/**
 * An online tile source for ArcGIS REST tile services, whose tiles are addressed as
 * {baseUrl}{zoom}/{row}/{column}, row (y) before column (x), with no file extension.
 */
public class ESRITileSource extends OnlineTileSource {

    public ESRITileSource(String[] hostNames, int port) {
        super(hostNames, port);
    }

    @Override
    public URL getTileUrl(Tile tile) throws MalformedURLException {
        StringBuilder stringBuilder = new StringBuilder(32);
        stringBuilder.append(getBaseUrl());
        stringBuilder.append(tile.zoomLevel);
        stringBuilder.append('/');
        stringBuilder.append(tile.tileY);
        stringBuilder.append('/');
        stringBuilder.append(tile.tileX);
        return new URL(getProtocol(), getHostName(), this.port, stringBuilder.toString());
    }
}
