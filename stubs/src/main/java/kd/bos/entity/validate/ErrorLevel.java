// Stand-in for the host platform's kd.bos.entity.validate.ErrorLevel: the level of an operation error.
package kd.bos.entity.validate;

public enum ErrorLevel {
    Warning, Error
}
