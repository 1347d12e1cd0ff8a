package app.proto.mapping;

import com.google.crypto.tink.shaded.protobuf.GeneratedMessageLite;

import cryptoproto.Bundle;
import cryptoproto.BundleInfo;
import cryptoproto.EntryStatus;
import cryptoproto.EntryType;

import java.nio.charset.Charset;
import java.util.Iterator;

public final class CacheSnapshotMapper {
    public static final int DEFAULT_VALUE = 0;

    static {
        Charset.forName("UTF-8");
    }

    /**
     * Copies the primary id, then each entry in source order, into a new BundleInfo. An empty
     * entry list yields a snapshot that holds only the primary id.
     */
    public static BundleInfo buildSnapshot(Bundle baseline) {
        GeneratedMessageLite.Builder builder = BundleInfo.newBuilder();
        int version = baseline.getPrimaryId();
        // Every write into the message held in builder.c follows a j() call. Keep that pairing for
        // any field added here.
        builder.j();
        BundleInfo.setPrimaryId((BundleInfo) builder.c, version);
        Iterator<Bundle.Entry> entries = baseline.getEntries().iterator();
        while (entries.hasNext()) {
            Bundle.Entry entry = entries.next();
            GeneratedMessageLite.Builder entryBuilder = BundleInfo.EntryInfo.newBuilder();
            // The name comes from the entry's payload, while type, status and id are read from the
            // entry itself.
            String contactId = entry.getPayload().getName();
            entryBuilder.j();
            BundleInfo.EntryInfo.setName((BundleInfo.EntryInfo) entryBuilder.c, contactId);
            EntryType contactType = entry.getType();
            entryBuilder.j();
            BundleInfo.EntryInfo.setType((BundleInfo.EntryInfo) entryBuilder.c, contactType);
            EntryStatus validationStatus = entry.getStatus();
            entryBuilder.j();
            BundleInfo.EntryInfo.setStatus((BundleInfo.EntryInfo) entryBuilder.c, validationStatus);
            int leadId = entry.getId();
            entryBuilder.j();
            BundleInfo.EntryInfo.setId((BundleInfo.EntryInfo) entryBuilder.c, leadId);
            BundleInfo.EntryInfo entrySnapshot = (BundleInfo.EntryInfo) entryBuilder.g();
            builder.j();
            BundleInfo.addEntry((BundleInfo) builder.c, entrySnapshot);
        }
        return (BundleInfo) builder.g();
    }
}
