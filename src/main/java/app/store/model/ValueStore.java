/*
 * Keeps the identifier, item list, state key and key-to-value map behind one UI value, starting in
 * Key.DEFAULT state with the map created only on the first put.
 */
package app.store.model;

import app.core.store.Identifier;
import app.core.store.model.ui.UIValue;

import java.util.ArrayList;
import java.util.HashMap;

public class ValueStore implements UIValue {
    public Identifier _id;
    public ArrayList<Item> _data;
    public Key _state;
    public HashMap<Key, Value> _values;

    public ValueStore() {
        _id = new Identifier();
        _data = null;
        _state = Key.DEFAULT;
        _values = null;
    }

    @Override
    public Identifier getId() { return _id; }

    @Override
    public HashMap<Key, Value> getValues() {
        return _values;
    }

    @Override
    public Key getState() { return _state; }

    @Override
    public void setState(Key key) { _state = key;  }

    @Override
    public void putValue(Key key, Value value) {
        // Creates the map on first write, so getValues returns null until then.
        if(null == _values) {
            _values = new HashMap<>();
        }

        _values.put(key, value);
    }

    @Override
    public Value getValue(Key key) {
        // Guards the never-written case, returning null just as a missing key would.
        return (_values != null) ? _values.get(key) : null;
    }

    @Override
    public void setIdentifier(Identifier id) {
        _id = id;
    }

    @Override
    public boolean isLocked() {
        // Always reports unlocked, whatever the state or contents.
        return false;
    }
}
