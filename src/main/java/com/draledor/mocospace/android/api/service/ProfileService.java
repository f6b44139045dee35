/*
 * Declares a service interface that has no operations yet.
 */
package com.draledor.mocospace.android.api.service;

public interface ProfileService {
}
