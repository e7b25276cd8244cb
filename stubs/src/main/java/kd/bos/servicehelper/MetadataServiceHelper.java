// Stand-in for the host platform's kd.bos.servicehelper.MetadataServiceHelper: the entity types read from the metadata JSON files.
package kd.bos.servicehelper;

import kd.bos.db.Store;
import kd.bos.entity.MainEntityType;

public class MetadataServiceHelper {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.entity(entity);
    }
}
