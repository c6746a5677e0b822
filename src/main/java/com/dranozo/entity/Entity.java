package com.dranozo.entity;

/**
 * Base of Thing and Tag: a shallow copy through clone().
 */
public class Entity implements Cloneable {

    @Override
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}
