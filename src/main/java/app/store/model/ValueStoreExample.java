/*
 * Drives a ValueStore from the command line and prints each step: its values before any put, the
 * DEFAULT and SELECTED lookups after one put, then its state, identifier and lock flag after
 * switching to SELECTED.
 */
package app.store.model;

import app.core.store.model.ui.UIValue;

/** Puts values into a ValueStore, reads them back and prints what it finds. */
public class ValueStoreExample {
    /**
     * Wraps a string as a UIValue.Value; toString returns the bare text, so the printed lookup
     * shows it.
     */
    static class Text implements UIValue.Value {
        final String text;

        Text(String text) { this.text = text; }

        @Override
        public String toString() { return text; }
    }

    public static void main(String[] args) {
        ValueStore store = new ValueStore();
        System.out.println("values before any put: " + store.getValues());
        store.putValue(UIValue.Key.DEFAULT, new Text(args.length > 0 ? args[0] : "hello"));
        System.out.println("DEFAULT -> " + store.getValue(UIValue.Key.DEFAULT));
        System.out.println("SELECTED (missing) -> " + store.getValue(UIValue.Key.SELECTED));
        store.setState(UIValue.Key.SELECTED);
        System.out.println("state -> " + store.getState() + ", id -> " + store.getId() + ", locked -> " + store.isLocked());
    }
}
