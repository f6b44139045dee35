/*
 * Class with one private constant and no behaviour.
 */
package com.draledor.mocospace.android.plus;

@SuppressWarnings("UnusedDeclaration")
public class Placeholder {
    private static final int version = 1;
}
