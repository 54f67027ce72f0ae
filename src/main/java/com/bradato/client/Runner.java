package com.bradato.client;

import com.bradato.model.ConfigurationOption;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;

/**
 * Runs a command-line Runnable, such as {@link SearchClient.SearchClientRunnable}: the first
 * argument names its class, the rest are its options. Each getter of the class annotated with
 * {@link ConfigurationOption} is an option; its value is converted to the type of the matching
 * setter (String, boolean, int or long) and set before the Runnable runs.
 * <p>
 * <code>java com.bradato.client.Runner 'com.bradato.client.SearchClient$SearchClientRunnable' -u http://localhost:17001/queryReceiver -q '*:*'</code>
 */
public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) {
        System.exit(run(args));
    }

    /**
     * Runs the Runnable that the arguments name.
     *
     * @return the exit status: 0 when it ran, 1 for bad arguments or a failure
     */
    public static int run(String... args) {
        if (args.length == 0) {
            System.err.println("usage: Runner <runnable class> [options]");
            return 1;
        }
        Class<?> type;
        Runnable runnable;
        try {
            type = Class.forName(args[0]);
            runnable = (Runnable) type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            System.err.println("Not a runnable class: " + args[0] + " (" + e + ")");
            return 1;
        }
        Options options = new Options();
        Map<Option, Method> getters = new LinkedHashMap<Option, Method>();
        for (Method getter : type.getMethods()) {
            ConfigurationOption opt = getter.getAnnotation(ConfigurationOption.class);
            String property = propertyName(getter);
            if (opt == null || property == null) {
                continue;
            }
            boolean flag = getter.getReturnType() == boolean.class;
            Option option = Option.builder(opt.shortOpt().isEmpty() ? null : opt.shortOpt())
                    .longOpt(opt.longOpt().isEmpty() ? property : opt.longOpt())
                    .desc(opt.description()).required(opt.required())
                    .hasArg().optionalArg(flag).argName(flag ? "true|false" : "value").build();
            options.addOption(option);
            getters.put(option, getter);
        }
        String[] rest = new String[args.length - 1];
        System.arraycopy(args, 1, rest, 0, rest.length);
        try {
            CommandLine line = new DefaultParser().parse(options, rest);
            for (Map.Entry<Option, Method> e : getters.entrySet()) {
                Option option = e.getKey();
                if (line.hasOption(option.getLongOpt())) {
                    Class<?> valueType = e.getValue().getReturnType();
                    Method setter = type.getMethod("set" + propertyName(e.getValue()), valueType);
                    setter.invoke(runnable, convert(line.getOptionValue(option.getLongOpt()), valueType));
                }
            }
        } catch (ParseException | IllegalArgumentException e) {
            ConfigurationOption about = type.getAnnotation(ConfigurationOption.class);
            System.err.println(e.getMessage());
            new HelpFormatter().printHelp("Runner " + type.getName() + " [options]",
                    about != null ? about.description() : "", options, "");
            return 1;
        } catch (ReflectiveOperationException e) {
            System.err.println("Cannot set the options of " + type.getName() + ": " + e);
            return 1;
        }
        try {
            runnable.run();
            return 0;
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            e.printStackTrace();
            return 1;
        }
    }

    /** The property of a getX or isX method, as X; null for other methods. */
    private static String propertyName(Method getter) {
        String name = getter.getName();
        if (name.startsWith("get") && name.length() > 3) {
            return name.substring(3);
        }
        if (name.startsWith("is") && name.length() > 2 && getter.getReturnType() == boolean.class) {
            return name.substring(2);
        }
        return null;
    }

    private static Object convert(String value, Class<?> type) {
        if (type == boolean.class) {
            return value == null || Boolean.parseBoolean(value);
        } else if (type == int.class) {
            return Integer.parseInt(value);
        } else if (type == long.class) {
            return Long.parseLong(value);
        }
        return value;
    }
}
