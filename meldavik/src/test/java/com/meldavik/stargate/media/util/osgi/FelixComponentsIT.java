/*
 * Boots an embedded Felix once for the class, installs the other bundle jars of the test classpath
 * and starts the library, SCR and Gogo runtime, then drives two library components across the
 * class-loader boundary. One test runs the PDA commands through a Gogo session against a live
 * PipelineDiagnosticAnalyst; the other registers a proxied SelectiveRtspHandler and checks that
 * the container request handler routes DESCRIBE by URI. The private helpers build requests, run
 * commands, find services, make proxies and call methods by name, all through the felix and lib
 * fields that startFelix must set first.
 */
package com.meldavik.stargate.media.util.osgi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarFile;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Runs the library's Declarative Services components in Apache Felix with SCR and the Gogo runtime:
 * the packaged jar and every other bundle on the test classpath are installed. Inside the framework
 * the library's classes come from the bundle's class loader, not the test's, so they are reached
 * through reflection and proxies.
 */
public class FelixComponentsIT {

    private static final String LIB = "com.meldavik.stargate.media.";

    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();

    private static Framework felix;
    private static Bundle lib;

    @BeforeClass
    public static void startFelix() throws Exception {
        // The framework's storage lives in the class rule's temporary folder, so each run starts
        // with an empty bundle cache.
        felix = new FrameworkFactory().newFramework(
                Collections.singletonMap(Constants.FRAMEWORK_STORAGE, tmp.getRoot().getPath()));
        felix.start();
        BundleContext ctx = felix.getBundleContext();
        for (String path : System.getProperty("java.class.path").split(File.pathSeparator)) {
            String bsn = null;
            if (path.endsWith(".jar")) {
                try (JarFile jar = new JarFile(path)) {
                    // Only jars with a Bundle-SymbolicName in their manifest are bundles;
                    // directories and plain jars keep bsn null and are skipped.
                    bsn = jar.getManifest() == null ? null : jar.getManifest().getMainAttributes().getValue(Constants.BUNDLE_SYMBOLICNAME);
                }
            }
            // The framework and the OSGi core API jar are the running framework itself.
            if (bsn != null && !bsn.startsWith("org.apache.felix.framework") && !bsn.equals("osgi.core")) {
                // A reference: location makes Felix use the jar where it lies instead of copying
                // it into its cache.
                ctx.installBundle("reference:" + new File(path).toURI());
            }
        }
        for (Bundle b : ctx.getBundles()) {
            // Keeps the matching bundle and otherwise the earlier value, so lib stays null when no
            // bundle has that name.
            lib = b.getSymbolicName().equals("com.meldavik.stargate") ? b : lib;
            if (Set.of("com.meldavik.stargate", "org.apache.felix.scr", "org.apache.felix.gogo.runtime").contains(b.getSymbolicName())) {
                // Only these three are started; the other bundles stay installed and can still be
                // resolved to supply packages.
                b.start();
            }
        }
        assertNotNull("the packaged project jar is not on the classpath", lib);
    }

    @AfterClass
    public static void stopFelix() throws Exception {
        felix.stop();
        felix.waitForStop(10_000);
    }

    @Test
    public void pdaCommandsRunThroughGogo() throws Exception {
        Class<?> analystClass = lib.loadClass(LIB + "pipeline.PipelineDiagnosticAnalyst");
        Method wrap = lib.loadClass(LIB + "pipeline.WrappedBuffer").getMethod("wrap", byte[][].class);
        Object analyst = analystClass.getConstructor(String.class, boolean.class).newInstance("felix-it", false);
        // The sink accepts every buffer by answering true.
        call(analyst, "setLinkOut", proxy(lib.loadClass(LIB + "pipeline.Sink"), Map.of("writeBuffer", a -> true)));
        call(analyst, "start");

        gogo("meldavik:enablePda");
        // A Class as target makes call invoke the static method.
        assertEquals(true, call(analystClass, "globalDiagnosticsEnabled"));
        for (int i = 0; i < 3; i++) {
            // The cast makes invoke pass the byte[][] as wrap's one argument; uncast, the array
            // would be spread as the varargs list.
            call(analyst, "writeBuffer", wrap.invoke(null, (Object) new byte[][] {{1, 2, 3}}));
        }
        // The sink proxy's row ($ProxyN) shows the analyst saw the buffers.
        String report = gogo("meldavik:pda");
        assertTrue(report, report.contains("Report for felix-it") && report.contains("$Proxy"));

        gogo("meldavik:clearPdaStats");
        report = gogo("meldavik:pda");
        // Clearing drops the sink's row but keeps the analyst's report.
        assertTrue(report, report.contains("Report for felix-it") && !report.contains("$Proxy"));

        gogo("meldavik:disablePda");
        assertEquals(false, call(analystClass, "globalDiagnosticsEnabled"));
        call(analyst, "stop");
    }

    @Test
    public void containerRoutesToBoundSelectiveHandler() throws Exception {
        Class<?> status = lib.loadClass("io.netty.handler.codec.http.HttpResponseStatus");
        // HttpResponseStatus is loaded through the bundle so the constructor's parameter type and
        // the OK constant are the bundle's copies.
        Object ok = lib.loadClass(LIB + "rtsp.RtspResponse").getConstructor(status).newInstance(status.getField("OK").get(null));
        List<Object> routed = new ArrayList<>();
        Object handler = proxy(lib.loadClass(LIB + "rtsp.server.SelectiveRtspHandler"),
                Map.of("handles", a -> call(a[0], "uri").toString().endsWith("/mine"), "handleDescribe", a -> {
                    routed.add(a[0]);
                    return ok;
                }));
        felix.getBundleContext().registerService(LIB + "rtsp.server.SelectiveRtspHandler", handler, null);
        // Picks the request handler service registered with the property container=true.
        Object container = service(LIB + "rtsp.server.IRtspRequestHandler", "(container=true)");

        Object mine = request("rtsp://127.0.0.1/mine");
        assertEquals(ok, call(container, "handleDescribe", mine));
        assertEquals(Collections.singletonList(mine), routed);
        try {
            // call rethrows the method's own exception unwrapped, so the library's exception
            // reaches the catch below.
            call(container, "handleDescribe", request("rtsp://127.0.0.1/other"));
            fail("no handler takes /other");
        } catch (RuntimeException e) {
            // The library's RtspServerException, turned into the answer as the server does.
            assertEquals(404, call(call(call(e, "generate"), "status"), "code"));
        }
    }

    private static Object request(String uri) throws Exception {
        Class<?> method = lib.loadClass("io.netty.handler.codec.http.HttpMethod");
        return lib.loadClass(LIB + "rtsp.RtspRequest").getConstructor(method, URI.class)
                .newInstance(lib.loadClass("io.netty.handler.codec.rtsp.RtspMethods").getField("DESCRIBE").get(null), URI.create(uri));
    }

    /** Runs a command line in a new Gogo session and returns what it printed. */
    private static String gogo(String line) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // No input, and printed output and errors share one buffer, so both end up in the returned
        // text.
        Object session = call(service("org.apache.felix.service.command.CommandProcessor", ""), "createSession",
                new ByteArrayInputStream(new byte[0]), out, out);
        try {
            call(session, "execute", line);
        } finally {
            call(session, "close");
        }
        System.out.println("g! " + line + "\n" + out);
        return out.toString();
    }

    /** Waits for a service, tracking all: the test's copies of the service classes are not the bundles'. */
    private static Object service(String clazz, String filter) throws Exception {
        BundleContext ctx = felix.getBundleContext();
        ServiceTracker<Object, Object> tracker = new ServiceTracker<>(ctx,
                ctx.createFilter("(&(objectClass=" + clazz + ")" + filter + ")"), null);
        tracker.open(true);
        // Gives null after 10 s without a match, which the assertion reports with the class name.
        Object svc = tracker.waitForService(10_000);
        assertNotNull("no service " + clazz, svc);
        return svc;
    }

    /**
     * Takes the invoked method's arguments and may throw checked exceptions, which the proxy
     * passes on to the caller.
     */
    interface Answer {
        Object apply(Object[] args) throws Exception;
    }

    /** A proxy of a bundle's interface: the named methods give the answers, Object's by identity, defaults run. */
    private static Object proxy(Class<?> type, Map<String, Answer> answers) {
        // The proxy is defined in the interface's own loader, so the bundle sees it as an
        // implementation of its own type.
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, a) -> {
            if (answers.containsKey(m.getName())) {
                return answers.get(m.getName()).apply(a);
            }
            switch (m.getName()) {
                case "equals": return p == a[0];
                case "hashCode": return System.identityHashCode(p);
                case "toString": return type.getSimpleName() + " of the test";
                // Any other method runs its default body or gives null, which the proxy turns into
                // a NullPointerException for a primitive return type.
                default: return m.isDefault() ? InvocationHandler.invokeDefault(p, m, a) : null;
            }
        });
    }

    /** Calls the public method of that name and arity on target (a Class for static methods). */
    private static Object call(Object target, String name, Object... args) throws Exception {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        for (Method m : type.getMethods()) {
            // The first public method with that name and argument count wins; parameter types are
            // not compared.
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(target instanceof Class ? null : target, args);
                } catch (InvocationTargetException e) {
                    // Throws the invoked method's own exception instead of the reflective wrapper.
                    throw (Exception) e.getCause();
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
