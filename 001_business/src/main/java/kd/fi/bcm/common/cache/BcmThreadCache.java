/*
 * Builds a string key from a name and two to four arguments and hands it with the loader to
 * ThreadCache.get, which returns the cached value or the loader's; the two shortcuts cache
 * MemberReader member lookups this way.
 */
package kd.fi.bcm.common.cache;

import java.util.StringJoiner;
import java.util.function.Supplier;

import kd.bos.cache.ThreadCache;

/** Values kept for the current thread (request), keyed by a name and the arguments they depend on. */
public class BcmThreadCache {
    private BcmThreadCache() {
    }

    @SuppressWarnings("unchecked")
    private static <T> T load(Supplier<?> loader, String name, Object... args) {
        // Example: name "findMemberByNum" with "M1", "D1", "A" gives
        // "bcm@findMemberByNum|M1|D1|A"; a null argument becomes "null".
        StringJoiner key = new StringJoiner("|", "bcm@" + name + "|", "");
        for (Object arg : args) {
            key.add(String.valueOf(arg));
        }
        return (T) ThreadCache.get(key.toString(), loader::get);
    }

    public static <T> T get(String name, Object a, Object b, Supplier<?> loader) {
        return load(loader, name, a, b);
    }

    public static <T> T get(String name, Object a, Object b, Object c, Supplier<?> loader) {
        return load(loader, name, a, b, c);
    }

    public static <T> T get(String name, Object a, Object b, Object c, Object d, Supplier<?> loader) {
        return load(loader, name, a, b, c, d);
    }

    public static IDNumberTreeNode findMemberByNum(String modelNum, String dimNum, String number) {
        return get("findMemberByNum", modelNum, dimNum, number, () -> MemberReader.findMemberByNumber(modelNum, dimNum, number));
    }

    public static IDNumberTreeNode findNodeById(String modelNum, String dimNum, Long id) {
        // The dimension number is first turned into its member entity, since findMemberById looks
        // members up by entity.
        return get("findNodeById", modelNum, dimNum, id,
                () -> MemberReader.findMemberById(modelNum, MemberReader.getEntityNumberByDim(modelNum, dimNum), id));
    }
}
