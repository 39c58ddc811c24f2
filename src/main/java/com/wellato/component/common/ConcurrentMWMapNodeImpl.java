package com.wellato.component.common;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A map node that the threads of parallel branches may read and write at once.
 */
public class ConcurrentMWMapNodeImpl extends MWMapNodeImpl {

    public ConcurrentMWMapNodeImpl() {
        // ConcurrentHashMap drops insertion order and throws on a null key.
        super(new ConcurrentHashMap<>());
    }
}
