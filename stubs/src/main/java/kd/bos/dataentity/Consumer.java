// Stand-in for the host platform's kd.bos.dataentity.Consumer: a callback taking one value.
package kd.bos.dataentity;

@FunctionalInterface
public interface Consumer<T> {
    void accept(T t);
}
