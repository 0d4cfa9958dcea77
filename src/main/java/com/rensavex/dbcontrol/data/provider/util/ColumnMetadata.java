package com.rensavex.dbcontrol.data.provider.util;

/** A table column: its place in the projection, its name and its SQL type. */
public interface ColumnMetadata {

    int getIndex();

    String getName();

    String getType();
}
