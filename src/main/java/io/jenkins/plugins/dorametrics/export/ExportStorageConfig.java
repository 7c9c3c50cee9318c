/*
 * Defines an export upload target as a Jenkins describable with a storage type, a credentials ID
 * and a text upload that each subclass supplies. The snapshot upload is built on top of the text
 * upload, and the descriptor is looked up from the running Jenkins by the concrete class.
 */
package io.jenkins.plugins.dorametrics.export;

import hudson.model.Describable;
import hudson.model.Descriptor;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import jenkins.model.Jenkins;

/**
 * One of the export upload targets.
 */
public abstract class ExportStorageConfig implements Describable<ExportStorageConfig> {

    /** Key that identifies the kind of storage. */
    public abstract String getStorageType();

    /** Credential ID used by this storage. */
    public abstract String getCredentialsId();

    /** Writes the content into the target identified by {@code fileName}. */
    public abstract void upload(String content, String fileName)
            throws IOException, InterruptedException;

    /** Uploads a snapshot; by default it is read whole as UTF-8 text. */
    public void upload(Snapshot data, String fileName)
            throws IOException, InterruptedException {
        // The whole payload is read into memory before the upload. The try-with-resources closes
        // the stream even when the text upload throws. Subclasses that can stream should override
        // this method.
        try (var in = data.open()) {
            upload(new String(in.readAllBytes(), StandardCharsets.UTF_8), fileName);
        }
    }

    @SuppressWarnings("unchecked")
    public Descriptor<ExportStorageConfig> getDescriptor() {
        // The descriptor is looked up by the runtime subclass, so every concrete subclass needs
        // its own registered descriptor, or this call throws. The cast is unchecked because the
        // lookup returns a raw descriptor.
        return (Descriptor<ExportStorageConfig>) Jenkins.get().getDescriptorOrDie(getClass());
    }

    /** A finished export payload. */
    public interface Snapshot {
        long length();

        InputStream open() throws IOException;
    }
}
