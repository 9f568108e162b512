/*
 * Keeps proposition shortcuts in the cache store named "PropositionShortcutRepository". Each one
 * is keyed by its name and stored as the text from its toString(), which findAll turns back into
 * objects through PropositionShortcut.from. When the store is empty, the constructor first seeds
 * two localized shortcuts with two propositions each. Every method looks up the store again
 * through getRepository instead of keeping a reference to it.
 */
package app.media2;

import data.EntityStore;
import data.DataManager;
import app.resources2.StringIds2;
import cache.CacheStore;

import android.content.Context;

import com.android.quasatro.creator.entities.PropositionShortcut;
import com.quasatro.core.entities.Qcm;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Data source of proposition shortcuts, stored by shortcut name.
 */

public class DefaultPropositionShortcuts implements EntityStore {
    public DefaultPropositionShortcuts(){
        CacheStore repository = getRepository();
        // Seeding runs only when the store is empty. If every shortcut is deleted, the two
        // defaults come back the next time this class is constructed.
        if (repository.size() == 0){
            Context context = DataManager.getAppContext();
            PropositionShortcut ps2;
            PropositionShortcut ps1 = new PropositionShortcut();
            ps1.setName(context.getString(StringIds2.shortcut_first_name));

            ps1.addProposition(new Qcm.Proposition(context.getString(StringIds2.shortcut_first_option_one)));
            ps1.addProposition(new Qcm.Proposition(context.getString(StringIds2.shortcut_first_option_two)));
            saveShortcut(ps1);

            ps2 = new PropositionShortcut();
            ps2.setName(context.getString(StringIds2.shortcut_second_name));
            ps2.addProposition(new Qcm.Proposition(context.getString(StringIds2.shortcut_second_option_one)));
            ps2.addProposition(new Qcm.Proposition(context.getString(StringIds2.shortcut_second_option_two)));
            saveShortcut(ps2);
        }
    }

    public PropositionShortcut findById(String id) {
        return getRepository().get(id, PropositionShortcut.class);
    }

    @Override
    public void save(Object item) {
        // Any item that is not a PropositionShortcut fails here with a ClassCastException.
        saveShortcut((PropositionShortcut) item);
    }

    CacheStore getRepository(){
        return DataManager.getStore("PropositionShortcutRepository");
    }

    public void saveShortcut(PropositionShortcut shortcut){
        // The name is the key, so saving a shortcut under a name that already exists replaces the
        // stored one. findById and delete expect this same name as their id.
        getRepository().put(shortcut.getName(), shortcut.toString());
    }

    @Override
    public boolean delete(String id) {
        return getRepository().remove(id);
    }

    @Override
    public List findAll() {
        List list = new ArrayList();
        for (Map.Entry pair : getRepository().getAll().entrySet()){
            list.add(PropositionShortcut.from(pair.getValue().toString()));
        }
        return list;
    }
}
