/*
 * Stand-in for the host server's naming service: a context that serves the objects the host binds,
 * selected with the system property java.naming.factory.initial.
 */
package com.konylabs.middleware.naming;

import java.lang.reflect.Proxy;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.OperationNotSupportedException;
import javax.naming.spi.InitialContextFactory;

public class LocalInitialContextFactory implements InitialContextFactory {

    private static final Map<String, Object> BINDINGS = new ConcurrentHashMap<>();

    public static void bind(String name, Object value) {
        BINDINGS.put(name, value);
    }

    @Override
    public Context getInitialContext(Hashtable<?, ?> environment) {
        return (Context) Proxy.newProxyInstance(Context.class.getClassLoader(), new Class<?>[] { Context.class },
                (proxy, method, args) -> {
                    // Unlike a full JNDI context, this one answers only lookup, close and
                    // getEnvironment; bind, list and even toString, equals and hashCode on the
                    // proxy throw OperationNotSupportedException, and names are added only through
                    // the static bind.
                    switch (method.getName()) {
                    case "lookup":
                        Object value = BINDINGS.get(String.valueOf(args[0]));
                        if (value == null) {
                            throw new NameNotFoundException(String.valueOf(args[0]));
                        }
                        return value;
                    case "close":
                        return null;
                    case "getEnvironment":
                        return new Hashtable<>(environment);
                    default:
                        throw new OperationNotSupportedException(method.getName());
                    }
                });
    }
}
