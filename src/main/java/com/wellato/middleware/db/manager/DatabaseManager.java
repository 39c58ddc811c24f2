package com.wellato.middleware.db.manager;

import com.konylabs.middleware.utilities.ConfigUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.zip.GZIPInputStream;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

/**
 * The server's database as the workflow module sees it: the data source the server serves under
 * the admin JNDI name, and the codecs of stored content.
 */
public class DatabaseManager {

    /** Configuration key of the JNDI name of the server's database. */
    public static final String ADMIN_JNDI_NAME_PROPERTY = "ADMIN_DB_JNDI_NAME";
    /** Content type of gzip-compressed content. */
    public static final String GZIP_CONTENT_TYPE = "gzipdata";

    /**
     * Volatile because it is set lazily and read without a lock. A race only repeats the lookup.
     */
    private volatile DataSource dataSource;
    private volatile ContextCodec codec;

    public String getAdminJndiName() {
        return ConfigUtility.getProperty(ADMIN_JNDI_NAME_PROPERTY, "jdbc/adminDB");
    }

    public Connection getConnection() throws SQLException {
        // Looked up on first use, so the JNDI name is read at that moment. A later configuration
        // change is not seen.
        if (dataSource == null) {
            try {
                dataSource = (DataSource) new InitialContext().lookup(getAdminJndiName());
            } catch (NamingException e) {
                throw new SQLException("No data source under JNDI name " + getAdminJndiName(), e);
            }
        }
        return dataSource.getConnection();
    }

    /**
     * The blob's content, gunzipped when the content type is gzipdata.
     */
    public InputStream uncompress(Blob blob, String contentType) throws SQLException {
        // Blob positions are 1-based. The whole content is read into memory, and its length must
        // fit an int.
        byte[] bytes = blob.getBytes(1, (int) blob.length());
        if (!GZIP_CONTENT_TYPE.equalsIgnoreCase(contentType)) {
            return new ByteArrayInputStream(bytes);
        }
        try {
            return new GZIPInputStream(new ByteArrayInputStream(bytes));
        } catch (IOException e) {
            throw new SQLException("Content is not gzip data", e);
        }
    }

    public ContextCodec getCompressorAndDecryptor() {
        // Created on first use. A missing or empty secret throws IllegalStateException, and the
        // next call tries again.
        if (codec == null) {
            codec = new ContextCodec(ConfigUtility.getProperty(ContextCodec.SECRET_PROPERTY, null));
        }
        return codec;
    }
}
