/*
 * A snapshot upload reaches the target's text upload whole, as UTF-8, and closes its stream.
 */
package io.jenkins.plugins.dorametrics.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * Checks that the Snapshot form of upload reads the snapshot's stream, decodes it as UTF-8, passes
 * the whole text with the file name to the String form of upload, and closes the stream
 * afterwards.
 */
class ExportStorageConfigTest {

    @Test
    void uploadsTheWholeSnapshotAsTextAndClosesIt() throws Exception {
        // The accented letter and the check mark take more than one byte in UTF-8, and a thousand
        // repeats make a long input, so a wrong charset or a partial read changes the uploaded
        // text.
        String text = "{\"stage\":\"D\u00e9ploiement \u2713\"}".repeat(1000);
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        AtomicBoolean closed = new AtomicBoolean();
        StringBuilder uploaded = new StringBuilder();
        ExportStorageConfig target = new ExportStorageConfig() {
            @Override
            public String getStorageType() {
                return "memory";
            }

            @Override
            public String getCredentialsId() {
                return null;
            }

            @Override
            public void upload(String content, String fileName) {
                uploaded.append(fileName).append(':').append(content);
            }
        };
        target.upload(new ExportStorageConfig.Snapshot() {
            @Override
            public long length() {
                // The byte count, which is larger than the character count for this text.
                return bytes.length;
            }

            @Override
            public InputStream open() {
                return new ByteArrayInputStream(bytes) {
                    @Override
                    public void close() {
                        // Only sets the flag, so the last assertion shows whether upload closed
                        // the stream.
                        closed.set(true);
                    }
                };
            }
        }, "dora.json");
        assertEquals("dora.json:" + text, uploaded.toString());
        assertTrue(closed.get());
    }
}
