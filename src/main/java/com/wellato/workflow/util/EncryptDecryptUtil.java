/*
 * Wraps the compressor from a shared DatabaseManager so callers can compress-and-encrypt a plain
 * string, or reverse that. Each method turns its input into UTF-8 bytes, runs them through the
 * stream API and reads the resulting stream back as UTF-8 text.
 */
package com.wellato.workflow.util;

import com.wellato.middleware.db.manager.DatabaseManager;
import com.wellato.middleware.db.manager.DatabaseManagerFactory;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;

public final class EncryptDecryptUtil {
    
    /**
     * Resolved once when the class loads and shared by both methods.
     */
    private static final DatabaseManager DATABASE_MANAGER = DatabaseManagerFactory.getDatabaseManager();

    public static String compressAndEncrypt(String inputStr) throws Exception {
        return IOUtils.toString(DATABASE_MANAGER.getCompressorAndDecryptor()
                .compressAndEncrypt(new ByteArrayInputStream(inputStr.getBytes(StandardCharsets.UTF_8))), StandardCharsets.UTF_8);
    }

    /**
     * The gzip content type goes to the decryptor as given; this reverses compressAndEncrypt for
     * strings that it produced.
     */
    public static String uncompressAndDecrypt(String inputStr) throws Exception {
        return IOUtils.toString(
                DATABASE_MANAGER.getCompressorAndDecryptor()
                        .uncompressAndDecrypt(new ByteArrayInputStream(inputStr.getBytes(StandardCharsets.UTF_8)),
                                DatabaseManager.GZIP_CONTENT_TYPE), StandardCharsets.UTF_8);
    }

    private EncryptDecryptUtil() {

    }

}
