// The stand-in Confluence host (Confluence can't be had here): satisfies the descriptor's component-imports by type and
// hands them to module instances, through setters or through the constructor.
package standin;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.*;

public class Components {
	private final List<Object> offered = new ArrayList<>();
	private final Map<Class<?>, Object> imported = new HashMap<>();
	private final List<Object> longLived = new ArrayList<>();

	/** Offers an object of the host that a component-import may ask for (a later offer wins). */
	public synchronized void offer(Object component) {
		offered.add(component);
	}

	public synchronized void importType(String interfaceName) throws ClassNotFoundException {
		Class<?> type = Class.forName(interfaceName);
		Object match = offered.stream().filter(type::isInstance).reduce((first, last) -> last)
				.orElseThrow(() -> new IllegalStateException("The host has no component for component-import " + interfaceName));
		imported.put(type, match);
	}

	/** Replaces an imported component (a test's own licence manager, say) and hands it to the long-lived modules again. */
	public synchronized void replace(Class<?> type, Object component) {
		if (!imported.containsKey(type)) {
			throw new IllegalArgumentException("The descriptor imports no " + type.getName());
		}
		imported.put(type, component);
		longLived.forEach(this::inject);
	}

	/** A module instance kept for the host's life (macros, extractors, velocity context items). */
	public synchronized Object createLongLived(String className) throws Exception {
		Object module = construct(Class.forName(className));
		longLived.add(module);
		return module;
	}

	/** A new instance: the public constructor with the most parameters that can all be satisfied, then the setters. */
	public synchronized Object construct(Class<?> type) throws Exception {
		Constructor<?> chosen = null;
		for (Constructor<?> constructor : type.getConstructors()) {
			if (List.of(constructor.getParameterTypes()).stream().allMatch(imported::containsKey)
					&& (chosen == null || constructor.getParameterCount() > chosen.getParameterCount())) {
				chosen = constructor;
			}
		}
		if (chosen == null) {
			throw new IllegalStateException("No constructor of " + type.getName() + " can be satisfied with the imported components");
		}
		return inject(chosen.newInstance(List.of(chosen.getParameterTypes()).stream().map(imported::get).toArray()));
	}

	/** Calls each public setter whose one parameter is the type of an imported component. */
	public synchronized Object inject(Object target) {
		for (Method method : target.getClass().getMethods()) {
			Object component = (method.getName().startsWith("set") && method.getParameterCount() == 1)
					? imported.get(method.getParameterTypes()[0]) : null;
			if (component != null) {
				try {
					method.invoke(target, component);
				} catch (ReflectiveOperationException ex) {
					throw new IllegalStateException("Unable to call " + method, ex);
				}
			}
		}
		return target;
	}
}
