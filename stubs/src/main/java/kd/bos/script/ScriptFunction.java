// Stand-in for the host platform's kd.bos.script.ScriptFunction: a script function Java code can call.
package kd.bos.script;

@FunctionalInterface
public interface ScriptFunction {
    Object call(Object[] args);
}
