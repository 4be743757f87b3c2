/*
 * Runs GruposDbHelper through insert, read, list, update, delete and JSON sync in one test on a
 * fresh database. Rows are keyed by their id, so inserting an id a second time returns -1 and
 * leaves the first row in place.
 */
package org.telegram.zchat.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GruposDbHelperTest {

    @Test
    public void storesListsUpdatesAndDeletesGroups() {
        GruposDbHelper db = new GruposDbHelper(RuntimeEnvironment.getApplication());
        assertEquals(1, db.insertGrupo(1, "Rock", "rock", "9", "10", "music", "1", "pt", "pt"));
        db.insertGrupo(3, "News", "news", "9", "20", "daily", "0", "en", "en");
        db.insertGrupo(2, "Chess", "chess", "8", "30", "games", "1", "en", "pt");
        // Id 2 already holds Chess, so this insert is rejected with -1 and the later read still
        // returns Chess.
        assertEquals(-1, db.insertGrupo(2, "Again", "again", "8", "1", "dup", "1", "en", "en"));

        Grupos chess = db.getGrupo(2);
        assertEquals("Chess", chess.getTitulo());
        assertEquals("pt", chess.getLang_dono());

        List<Grupos> all = db.getAllNotes();
        // Rows inserted as ids 1, 3, 2 are listed with 3 first and 1 last, so getAllNotes does not
        // keep insertion order.
        assertEquals(3, all.get(0).getId());
        assertEquals(1, all.get(2).getId());
        assertEquals(3, db.getGroupsCount());

        chess.setTitulo("Chess club");
        assertEquals(1, db.updateGrupo(chess));
        assertEquals("Chess club", db.getGrupo(2).getTitulo());
        // Updating an id that is not stored changes 0 rows, while the update of an existing id
        // returned 1.
        assertEquals(0, db.updateGrupo(new Grupos(7, "x", "x", "x", "x", "x", "x", "x", "x")));

        db.deleteGrupo(3);
        // Deleting an id that does not exist changes nothing, so the count drops only by the one
        // real delete, from 3 to 2.
        db.deleteGrupo(42);
        assertEquals(2, db.getGroupsCount());
        assertNull(db.getGrupo(3));

        db.deleteAllGrupo();
        // Null columns are left out of syncGrupos' JSON, so only id and titulo appear for this
        // row.
        db.insertGrupo(5, "Solo", null, null, null, null, null, null, null);
        assertEquals("[{\"id\":5,\"titulo\":\"Solo\"}]", db.syncGrupos());

        // deleteAllGrupo returns how many rows it removed, and an empty table syncs to "[]".
        assertEquals(1, db.deleteAllGrupo());
        assertEquals("[]", db.syncGrupos());
    }
}
