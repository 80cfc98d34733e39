package app.core.store.model.ui;

import app.core.store.Identifier;

import java.util.Map;

/** A UI element's values, kept by key, with a state and an identifier. */
public interface UIValue {
    /**
     * The keys a value can be stored under; getState also returns one of these.
     */
    enum Key { DEFAULT, SELECTED }

    interface Value {}

    interface Item {}

    Identifier getId();

    Map<Key, Value> getValues();

    Key getState();

    void setState(Key key);

    void putValue(Key key, Value value);

    Value getValue(Key key);

    void setIdentifier(Identifier id);

    boolean isLocked();
}
