package app.proto.mapping;

import com.google.crypto.tink.proto.KeyStatusType;
import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.KeysetInfo;
import com.google.crypto.tink.proto.OutputPrefixType;

import java.nio.charset.Charset;
import java.util.Iterator;

public final class CacheSnapshotMapper {
    public static final int DEFAULT_VALUE = 0;

    static {
        Charset.forName("UTF-8");
    }

    /**
     * Copies the primary id, then each entry in source order, into a new KeysetInfo. An empty
     * entry list yields a snapshot that holds only the primary id.
     */
    public static KeysetInfo buildSnapshot(Keyset baseline) {
        KeysetInfo.Builder builder = KeysetInfo.newBuilder();
        int version = baseline.getPrimaryKeyId();
        builder.setPrimaryKeyId(version);
        Iterator<Keyset.Key> entries = baseline.getKeyList().iterator();
        while (entries.hasNext()) {
            Keyset.Key entry = entries.next();
            KeysetInfo.KeyInfo.Builder entryBuilder = KeysetInfo.KeyInfo.newBuilder();
            // The name comes from the entry's payload, while type, status and id are read from the
            // entry itself.
            String contactId = entry.getKeyData().getTypeUrl();
            entryBuilder.setTypeUrl(contactId);
            OutputPrefixType contactType = entry.getOutputPrefixType();
            entryBuilder.setOutputPrefixType(contactType);
            KeyStatusType validationStatus = entry.getStatus();
            entryBuilder.setStatus(validationStatus);
            int leadId = entry.getKeyId();
            entryBuilder.setKeyId(leadId);
            KeysetInfo.KeyInfo entrySnapshot = entryBuilder.build();
            builder.addKeyInfo(entrySnapshot);
        }
        return builder.build();
    }
}
