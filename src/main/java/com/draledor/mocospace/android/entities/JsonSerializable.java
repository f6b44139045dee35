package com.draledor.mocospace.android.entities;

import java.io.Serializable;

/**
 * Marks the classes built from the server's JSON answers. Each has a constructor taking the
 * org.json.JSONObject it is read from (see JsonSerializableFactory); they are Serializable so they
 * can travel in Intent extras.
 */
public interface JsonSerializable extends Serializable {
}
