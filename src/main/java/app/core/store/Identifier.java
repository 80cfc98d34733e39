package app.core.store;

import java.util.UUID;

/** Identifies one stored UI value; each new identifier is unique. */
public class Identifier {
    /**
     * Fixed at construction, so toString returns the same text for the life of this object.
     */
    private final String value = UUID.randomUUID().toString();

    @Override
    public String toString() { return value; }
}
