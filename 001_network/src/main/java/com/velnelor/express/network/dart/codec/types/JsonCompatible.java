/*
 * Gives implementing types one method that returns the string used for them in JSON.
 */
package com.velnelor.express.network.dart.codec.types;

/**
 * A type that names itself in JSON output.
 */
public interface JsonCompatible {
    public String toJsonString();
}
