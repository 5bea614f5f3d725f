/*
 * Reads a UTF-8 properties file in file order and uses its keys to drive one run. sys keys go to
 * HiICSProperty, param keys to HiParamMain, and declare keys create components through their
 * no-argument constructors. Keys of the form name.prop call a matching setter on the declared
 * component. All components are then initialised with one ServerEvent, a message is built from the
 * head, headparam, etf and body keys, and the comma-separated run list is stepped through. Destroy
 * listeners and printing run in finally, so they happen even after a step throws.
 */
package com.brinofen.example;

import com.brinofen.exception.HiException;
import com.brinofen.framework.HiDefaultServer;
import com.brinofen.framework.event.IServerDestroyListener;
import com.brinofen.framework.event.IServerInitListener;
import com.brinofen.framework.event.ServerEvent;
import com.brinofen.hilib.HiATLParam;
import com.brinofen.hilog4j.Logger;
import com.brinofen.ics.param.info.HiParamMain;
import com.brinofen.message.HiContext;
import com.brinofen.message.HiETF;
import com.brinofen.message.HiMessage;
import com.brinofen.message.HiMessageContext;
import com.brinofen.message.HiXmlETF;
import com.brinofen.pubinterface.IHandler;
import com.brinofen.pubinterface.IHandlerFilter;
import com.brinofen.util.HiByteBuffer;
import com.brinofen.util.HiICSProperty;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The server's part that the handlers need, from a properties file: declares the components, starts them, passes
 * one message through the run list, prints the message and stops them.
 */
public class HiConfigRunner {
	/**
	 * LinkedHashMap keeps the file's key order, so declarations, setter calls and head items
	 * follow the order written in the file.
	 */
	private final Map<String, String> config = new LinkedHashMap<String, String>();

	private final HiDefaultServer server = new HiDefaultServer();

	/**
	 * Holds the declared components in declaration order; init and destroy both walk this list.
	 */
	private final List<Object> components = new ArrayList<Object>();

	/**
	 * One context is shared by every step and by print, so each step sees the message the previous
	 * one left.
	 */
	private final HiMessageContext ctx = new HiMessageContext();

	public static void main(String[] args) throws Exception {
		// args[0] is the properties file; no other argument is read.
		HiConfigRunner runner = new HiConfigRunner(args[0]);
		try {
			runner.run();
		} catch (HiException e) {
			System.out.println("HiException: " + e.getMessage());
			System.exit(1);
		}
	}

	public HiConfigRunner(String file) throws Exception {
		Reader in = new InputStreamReader(new FileInputStream(file), "UTF-8");
		try {
			// Properties.load calls put for each entry. Overriding put copies each pair into
			// config instead, so file order survives and the Properties object itself stays empty.
			// A repeated key keeps its first position but takes its last value.
			new Properties() {
				private static final long serialVersionUID = 1L;

				public synchronized Object put(Object key, Object value) {
					config.put((String) key, (String) value);
					return null;
				}
			}.load(in);
		} finally {
			in.close();
		}
	}

	public void run() throws Exception {
		Logger log = new Logger();
		HiContext.getCurrentContext().setProperty("SVR.log", log);
		for (Map.Entry<String, String> e : config.entrySet()) {
			// For param keys, key[1] is the name, the last part is the field, and everything
			// between is the middle part, which may contain dots. For example, param.A.b.c.D gives
			// A, b.c and D. Such a key needs at least four parts.
			String[] key = e.getKey().split("\\.");
			if (key[0].equals("sys")) {
				// substring(4) drops the sys. prefix, so sys.a.b sets a.b.
				HiICSProperty.setProperty(e.getKey().substring(4), e.getValue());
			} else if (key[0].equals("param")) {
				HiParamMain.getInstance().setParamField(key[1],
						e.getKey().substring(key[0].length() + key[1].length() + 2, e.getKey().lastIndexOf('.')),
						key[key.length - 1], e.getValue());
			} else if (key[0].equals("declare")) {
				// The value is a class name, and key[1] is the declared name, so
				// declare.qry=some.Class declares an instance of that class under qry.
				Object component = Class.forName(e.getValue()).getDeclaredConstructor().newInstance();
				server.declare(key[1], component);
				components.add(component);
			}
		}
		// A second pass lets a setter key appear before its component's declare line in the file.
		for (Map.Entry<String, String> e : config.entrySet()) {
			int dot = e.getKey().indexOf('.');
			// dot > 0 skips keys that start with a dot. Keys whose first part names no declared
			// component, such as run or body, are left alone here.
			if (dot > 0 && server.getDeclare(e.getKey().substring(0, dot)) != null) {
				set(server.getDeclare(e.getKey().substring(0, dot)), e.getKey().substring(dot + 1), e.getValue());
			}
		}
		ServerEvent event = new ServerEvent(server, log);
		// Every component is initialised before the message is built and before any step runs.
		for (Object component : components) {
			if (component instanceof IServerInitListener) {
				((IServerInitListener) component).serverInit(event);
			}
		}
		try {
			ctx.setCurrentMsg(message());
			// The run key must be present.
			String[] steps = config.get("run").split(",");
			int i = 0;
			while (i < steps.length) {
				// run returns the next index, which can jump past steps that a filter already ran
				// inside its own process call.
				i = run(steps, i);
			}
		} finally {
			for (Object component : components) {
				if (component instanceof IServerDestroyListener) {
					((IServerDestroyListener) component).serverDestroy(event);
				}
			}
			print();
		}
	}

	private HiMessage message() throws Exception {
		HiMessage msg = new HiMessage();
		Map<String, String> headparam = new HashMap<String, String>();
		HiETF etf = new HiXmlETF("ROOT", null);
		for (Map.Entry<String, String> e : config.entrySet()) {
			String key = e.getKey();
			if (key.startsWith("head.")) {
				msg.setHeadItem(key.substring(5), e.getValue());
			} else if (key.startsWith("headparam.")) {
				headparam.put(key.substring(10), e.getValue());
				// The same map is set each time, so every headparam key lands in one head item;
				// with no such key the item is never set.
				msg.setHeadItem("headparam", headparam);
			} else if (key.startsWith("etf.")) {
				// Each etf key's path below the prefix is filled into an ETF tree rooted at ROOT.
				etf.setChildValue(key.substring(4), e.getValue());
			}
		}
		String body = config.get("body");
		// A body key names a file whose bytes become the body, replacing any ETF built from etf
		// keys.
		msg.setBody(body == null ? etf : new HiByteBuffer(Files.readAllBytes(Paths.get(body))));
		return msg;
	}

	/**
	 * Runs the step at i and returns the index of the next; a filter takes the step after it as its handler.
	 */
	private int run(final String[] steps, final int i) throws Exception {
		String step = steps[i].trim();
		// A name#method step calls that public method on the declared component, passing every arg
		// value as one HiATLParam plus the shared context, and prints what it returns.
		if (step.contains("#")) {
			Object component = server.getDeclare(step.substring(0, step.indexOf('#')));
			HiATLParam args = new HiATLParam();
			for (Map.Entry<String, String> e : config.entrySet()) {
				if (e.getKey().startsWith("arg.")) {
					args.put(e.getKey().substring(4), e.getValue());
				}
			}
			// getMethod finds only a public method with exactly the parameters (HiATLParam,
			// HiMessageContext).
			Method method = component.getClass().getMethod(step.substring(step.indexOf('#') + 1), HiATLParam.class,
					HiMessageContext.class);
			try {
				System.out.println(step + " returned " + method.invoke(component, args, ctx));
			} catch (InvocationTargetException e) {
				// Unwrapping lets the caller see the method's own exception, such as a
				// HiException, rather than the reflection wrapper; a cause that is an Error stays
				// wrapped.
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
			return i + 1;
		}
		Object component = server.getDeclare(step);
		// A step that is not a filter is cast to IHandler and processed, and the next step
		// follows.
		if (!(component instanceof IHandlerFilter)) {
			((IHandler) component).process(ctx);
			return i + 1;
		}
		int next = i + 1;
		// This skips any run of filters, so next ends on the first non-filter step, the handler
		// the chain finally reaches. A filter must therefore be followed by a handler somewhere in
		// the list.
		while (server.getDeclare(steps[next].trim()) instanceof IHandlerFilter) {
			next++;
		}
		((IHandlerFilter) component).process(ctx, new IHandler() {
			// The handler given to the filter runs the step right after it. That recurses through
			// any further filters down to the handler, and the filter decides whether and when
			// this happens.
			public void process(HiMessageContext hmc) throws HiException {
				try {
					// The index returned here is discarded; the outer call's next + 1 is the one
					// the loop uses.
					run(steps, i + 1);
				} catch (HiException e) {
					throw e;
				} catch (Exception e) {
					// IHandler.process allows only HiException, so any other exception is wrapped.
					throw new HiException(e);
				}
			}
		});
		// For steps a, b, h, where a and b are filters, run(steps, 0) leaves next at 2 and returns
		// 3, past h.
		return next + 1;
	}

	private void set(Object component, String name, String value) throws Exception {
		for (Method method : component.getClass().getMethods()) {
			// The match is case-insensitive on set plus the name, with one parameter. The first
			// such method in getMethods order whose type is String, int or boolean is used.
			if (method.getName().equalsIgnoreCase("set" + name) && method.getParameterTypes().length == 1) {
				Class<?> type = method.getParameterTypes()[0];
				if (type == String.class) {
					method.invoke(component, value);
					return;
				} else if (type == int.class) {
					// int and boolean values are trimmed first. parseBoolean gives true only for
					// true in any letter case and false for anything else.
					method.invoke(component, Integer.parseInt(value.trim()));
					return;
				} else if (type == boolean.class) {
					method.invoke(component, Boolean.parseBoolean(value.trim()));
					return;
				}
			}
		}
		// Reached when no setter fits, so a misspelt property key stops the run.
		throw new IllegalArgumentException("no setter " + name + " on " + component.getClass().getName());
	}

	private void print() throws Exception {
		HiMessage msg = ctx.getCurrentMsg();
		// Nothing is printed when no message was set.
		if (msg == null) {
			return;
		}
		for (Map.Entry<String, Object> e : msg.getHead().entrySet()) {
			System.out.println("head " + e.getKey() + "=" + e.getValue());
		}
		// charset encodes a body that is not a byte buffer and decodes the printed bytes; out
		// receives those same bytes.
		String charset = config.containsKey("charset") ? config.get("charset") : "UTF-8";
		Object body = msg.getBody();
		// A byte-buffer body is used as its raw bytes; an ETF or any other object goes through
		// String.valueOf.
		byte[] bytes = body instanceof HiByteBuffer ? ((HiByteBuffer) body).getBytes()
				: String.valueOf(body).getBytes(charset);
		System.out.println("body " + new String(bytes, charset));
		if (config.containsKey("out")) {
			Files.write(Paths.get(config.get("out")), bytes);
		}
	}
}
