// Stand-in for the host platform's kd.bos.script.ScriptObject: a Java object scripts can use; undefined members read as undefined (null).
package kd.bos.script;

public interface ScriptObject {
    default Object __getUndefinedProperty(String propertyName) {
        return null;
    }

    default Object __getUndefinedElement(Object element) {
        return null;
    }
}
