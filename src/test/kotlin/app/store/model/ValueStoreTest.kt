/*
 * Checks that ValueStore creates its value map only on the first put and reads values back by key.
 * Also checks that its state starts at DEFAULT and setIdentifier replaces its id.
 */
package app.store.model

import app.core.store.Identifier
import app.core.store.model.ui.UIValue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test

class ValueStoreTest {
    /**
     * An anonymous Value, so assertSame checks identity rather than equality.
     */
    private val value = object : UIValue.Value {}

    @Test
    fun putValueCreatesTheMapAndReadsBackByKey() {
        val store = ValueStore()
        // No map exists before the first put.
        assertNull(store.values)
        assertNull(store.getValue(UIValue.Key.DEFAULT))
        store.putValue(UIValue.Key.DEFAULT, value)
        assertSame(value, store.getValue(UIValue.Key.DEFAULT))
        // A key that was never put gives null, even once the map exists.
        assertNull(store.getValue(UIValue.Key.SELECTED))
        // One put gives exactly one entry.
        assertEquals(1, store.values.size)
    }

    @Test
    fun stateStartsAtDefaultAndIdentifierIsReplaced() {
        val store = ValueStore()
        assertEquals(UIValue.Key.DEFAULT, store.state)
        store.state = UIValue.Key.SELECTED
        assertEquals(UIValue.Key.SELECTED, store.state)
        val id = Identifier()
        store.setIdentifier(id)
        assertSame(id, store.id)
    }
}
