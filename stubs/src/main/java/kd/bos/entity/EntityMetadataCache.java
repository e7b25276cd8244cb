// Stand-in for the host platform's kd.bos.entity.EntityMetadataCache: the entity types read from the metadata JSON files.
package kd.bos.entity;

import kd.bos.db.Store;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return Store.entity(entity);
    }
}
