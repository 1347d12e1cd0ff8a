package app.proto.mapping;

import com.google.crypto.tink.proto.Keyset;
import com.google.crypto.tink.proto.KeysetInfo;

import java.nio.charset.Charset;
import java.util.Iterator;

public final class CacheSnapshotMapper {
    public static final int DEFAULT_VALUE = 0;

    static {
        Charset.forName("UTF-8");
    }

    /**
     * Copies the primary id, then each entry in source order, into a new KeysetInfo. An empty
     * entry list yields a KeysetInfo that holds only the primary id.
     */
    public static KeysetInfo getKeysetInfo(Keyset keyset) {
        KeysetInfo.Builder builder = KeysetInfo.newBuilder();
        builder.setPrimaryKeyId(keyset.getPrimaryKeyId());
        Iterator<Keyset.Key> entries = keyset.getKeyList().iterator();
        while (entries.hasNext()) {
            Keyset.Key entry = entries.next();
            KeysetInfo.KeyInfo.Builder keyInfo = KeysetInfo.KeyInfo.newBuilder();
            // The name comes from the entry's payload, while type, status and id are read from the
            // entry itself.
            keyInfo.setTypeUrl(entry.getKeyData().getTypeUrl());
            keyInfo.setOutputPrefixType(entry.getOutputPrefixType());
            keyInfo.setStatus(entry.getStatus());
            keyInfo.setKeyId(entry.getKeyId());
            builder.addKeyInfo(keyInfo.build());
        }
        return builder.build();
    }
}
