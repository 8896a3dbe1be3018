// Replacement for the maker's utility library (com.meldavik.vms.util), which no registry serves: only what this project calls.
package com.meldavik.vms.util.osgi;

import com.meldavik.vms.util.Resource;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

public final class CommandHandlerUtil {
    private CommandHandlerUtil() {
    }

    /**
     * Registers handler as a Gogo command service: each function names a public method of handler,
     * called as scope:function on the console. It is registered in the context of the bundle that
     * loaded the handler's class.
     *
     * @return a resource that unregisters the service
     */
    public static Resource registerHandler(Object handler, String scope, String... functions) {
        BundleContext context = FrameworkUtil.getBundle(handler.getClass()).getBundleContext();
        Dictionary<String, Object> props = new Hashtable<>();
        props.put("osgi.command.scope", scope);
        props.put("osgi.command.function", functions);
        ServiceRegistration<?> registration =
            context.registerService(handler.getClass().getName(), handler, props);
        return registration::unregister;
    }
}
