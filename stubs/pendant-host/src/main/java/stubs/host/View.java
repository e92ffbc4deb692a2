// Stand-in for the teach-pendant host: a node's view, built from its HTML and bound to its fields.
package stubs.host;

import com.ur.urcap.api.ui.annotation.Div;
import com.ur.urcap.api.ui.annotation.Input;
import com.ur.urcap.api.ui.annotation.Label;
import com.ur.urcap.api.ui.component.DivComponent;
import com.ur.urcap.api.ui.component.InputCheckBox;
import com.ur.urcap.api.ui.component.InputEvent;
import com.ur.urcap.api.ui.component.InputRadioButton;
import com.ur.urcap.api.ui.component.InputTextField;
import com.ur.urcap.api.ui.component.LabelComponent;

import java.awt.EventQueue;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds each element of the HTML by id, sets the node's {@code @Label}, {@code @Input} and
 * {@code @Div} fields to its component, and hands the element's events to the node's
 * {@code @Input} methods on the AWT event thread.
 */
public final class View {

    /**
     * Only div, label and input tags become elements, and only text, checkbox and radio inputs are
     * built; any other tag is passed over, and any other input type, such as button, which URCap
     * HTML views also offer, throws in parse.
     */
    private static final Pattern TAG = Pattern.compile("<(/?)(div|label|input)\\b([^>]*)>");
    /**
     * Only double-quoted attributes are read, though HTML also allows single-quoted and unquoted
     * values; an element written with id='x' or id=x gets no id, so a field or handler bound to it
     * fails in bind.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final Object node;
    private final Map<String, Element> elements = new LinkedHashMap<>();
    private final Map<String, List<Method>> handlers = new HashMap<>();

    private static final class Element {
        final String kind;
        final Object component;
        final Element parent;

        Element(String kind, Object component, Element parent) {
            this.kind = kind;
            this.component = component;
            this.parent = parent;
        }
    }

    public View(Object node, InputStream html) {
        this.node = node;
        if (html == null) {
            throw new IllegalStateException(node.getClass().getSimpleName() + " gives no HTML");
        }
        try (InputStream in = html) {
            parse(read(in));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        bind();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private void parse(String html) {
        List<Element> divs = new ArrayList<>();
        Map<String, List<InputRadioButton>> radioGroups = new HashMap<>();
        Matcher tag = TAG.matcher(html);
        // Tags are found by pattern alone, so a tag inside an HTML comment or inside a script's
        // text still becomes an element here, where a browser would ignore it.
        while (tag.find()) {
            Element parent = divs.isEmpty() ? null : divs.get(divs.size() - 1);
            if (!tag.group(1).isEmpty()) {
                if ("div".equals(tag.group(2)) && parent != null) {
                    divs.remove(divs.size() - 1);
                }
                continue;
            }
            Map<String, String> attributes = new HashMap<>();
            for (Matcher attribute = ATTRIBUTE.matcher(tag.group(3)); attribute.find(); ) {
                attributes.put(attribute.group(1), attribute.group(2));
            }
            String kind = "input".equals(tag.group(2)) ? attributes.getOrDefault("type", "text") : tag.group(2);
            Object component;
            switch (kind) {
                case "div":
                    component = new DivComponent();
                    break;
                case "label":
                    component = new LabelComponent();
                    break;
                case "text":
                    component = new InputTextField();
                    break;
                case "checkbox":
                    component = new InputCheckBox();
                    break;
                case "radio":
                    // Radio buttons are grouped by name across the whole page, and all those
                    // without a name share one group under the null key, whereas in HTML a radio
                    // button with no name forms a group with no other.
                    List<InputRadioButton> group = radioGroups.computeIfAbsent(attributes.get("name"), name -> new ArrayList<>());
                    InputRadioButton radio = new InputRadioButton(group);
                    group.add(radio);
                    component = radio;
                    break;
                default:
                    throw new IllegalStateException("unknown input type " + kind);
            }
            Element element = new Element(kind, component, parent);
            String id = attributes.get("id");
            if (id != null) {
                elements.put(id, element);
            }
            if ("div".equals(kind)) {
                divs.add(element);
            }
        }
    }

    private void bind() {
        for (Class<?> type = node.getClass(); type != Object.class; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                String id = field.isAnnotationPresent(Label.class) ? field.getAnnotation(Label.class).id()
                        : field.isAnnotationPresent(Input.class) ? field.getAnnotation(Input.class).id()
                        : field.isAnnotationPresent(Div.class) ? field.getAnnotation(Div.class).id() : null;
                if (id != null) {
                    Element element = element(id, type.getSimpleName() + "." + field.getName());
                    if (field.getType() != element.component.getClass()) {
                        throw new IllegalStateException(type.getSimpleName() + "." + field.getName() + " is a "
                                + field.getType().getSimpleName() + " but '" + id + "' is a " + element.kind);
                    }
                    field.setAccessible(true);
                    try {
                        field.set(node, element.component);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            for (Method method : type.getDeclaredMethods()) {
                Input input = method.getAnnotation(Input.class);
                if (input != null) {
                    element(input.id(), type.getSimpleName() + "." + method.getName());
                    method.setAccessible(true);
                    handlers.computeIfAbsent(input.id(), id -> new ArrayList<>()).add(method);
                }
            }
        }
    }

    private Element element(String id, String user) {
        Element element = elements.get(id);
        if (element == null) {
            throw new IllegalStateException("the HTML has no element with id '" + id + "', used by " + user);
        }
        return element;
    }

    private Element element(String id) {
        Element element = elements.get(id);
        if (element == null) {
            throw new IllegalArgumentException("no element '" + id + "' in this view");
        }
        return element;
    }

    /**
     * The component of the element with this id.
     */
    public Object component(String id) {
        return element(id).component;
    }

    /**
     * Types the text into a text field, then sends ON_CHANGE.
     */
    public void set(String id, String text) {
        Object component = element(id).component;
        if (!(component instanceof InputTextField)) {
            throw new IllegalArgumentException("'" + id + "' is not a text field");
        }
        fire(id, InputEvent.EventType.ON_CHANGE, () -> ((InputTextField) component).setText(text), false);
    }

    /**
     * Selects a radio button or toggles a checkbox, then sends ON_CHANGE.
     */
    public void check(String id) {
        Object component = element(id).component;
        if (!(component instanceof InputRadioButton) && !(component instanceof InputCheckBox)) {
            throw new IllegalArgumentException("'" + id + "' is neither a radio button nor a checkbox");
        }
        fire(id, InputEvent.EventType.ON_CHANGE, () -> {
            if (component instanceof InputRadioButton) {
                ((InputRadioButton) component).setSelected();
            } else {
                InputCheckBox checkBox = (InputCheckBox) component;
                checkBox.setSelected(!checkBox.isSelected());
            }
        }, false);
    }

    public void press(String id) {
        fire(id, InputEvent.EventType.ON_PRESSED, null, false);
    }

    public void release(String id) {
        fire(id, InputEvent.EventType.ON_RELEASED, null, false);
    }

    /**
     * Press, then release; a release that the press left disabled or hidden is not delivered.
     */
    public void click(String id) {
        press(id);
        fire(id, InputEvent.EventType.ON_RELEASED, null, true);
    }

    /**
     * Refused when the element or a div around it is disabled or hidden (skipped without an error
     * when quiet); else applies the change, then hands the event to the element's handlers, all on
     * the event thread.
     */
    private void fire(String id, InputEvent.EventType type, Runnable change, boolean quiet) {
        Element element = element(id);
        List<Method> methods = handlers.get(id);
        if (methods == null) {
            throw new IllegalArgumentException("'" + id + "' takes no events");
        }
        InputEvent event = new InputEvent(type);
        onEventThread(() -> {
            if (quiet && !(enabled(element) && visible(element))) {
                return null;
            }
            if (!enabled(element)) {
                throw new IllegalStateException("'" + id + "' is disabled");
            }
            if (!visible(element)) {
                throw new IllegalStateException("'" + id + "' is hidden");
            }
            if (change != null) {
                change.run();
            }
            for (Method method : methods) {
                method.invoke(node, event);
            }
            return null;
        });
    }

    private static boolean enabled(Element element) {
        for (Element each = element; each != null; each = each.parent) {
            if (each.component instanceof DivComponent && !((DivComponent) each.component).isEnabled()) {
                return false;
            }
        }
        return true;
    }

    private static boolean visible(Element element) {
        for (Element each = element; each != null; each = each.parent) {
            if (each.component instanceof DivComponent && !((DivComponent) each.component).isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * One line an element: id, kind, text, visible, enabled (a div around it counts), selected
     * for radio buttons and checkboxes, and the image's size or none.
     */
    public List<String> show() {
        return onEventThread(() -> {
            List<String> lines = new ArrayList<>();
            for (Map.Entry<String, Element> entry : elements.entrySet()) {
                Element element = entry.getValue();
                Object component = element.component;
                String text = component instanceof LabelComponent ? ((LabelComponent) component).getText()
                        : component instanceof InputTextField ? ((InputTextField) component).getText() : null;
                BufferedImage image = component instanceof LabelComponent ? ((LabelComponent) component).getImage() : null;
                StringBuilder line = new StringBuilder(String.format("%-40s %-8s", entry.getKey(), element.kind));
                if (text != null) {
                    line.append(" text=\"").append(text).append('"');
                }
                line.append(" visible=").append(visible(element)).append(" enabled=").append(enabled(element));
                if (component instanceof InputRadioButton) {
                    line.append(" selected=").append(((InputRadioButton) component).isSelected());
                } else if (component instanceof InputCheckBox) {
                    line.append(" selected=").append(((InputCheckBox) component).isSelected());
                }
                if (component instanceof LabelComponent) {
                    line.append(" image=").append(image == null ? "none" : image.getWidth() + "x" + image.getHeight());
                }
                lines.add(line.toString());
            }
            return lines;
        });
    }

    /**
     * Runs the work on the AWT event thread, where the nodes' timers send their UI work too, and
     * waits for it; what it throws is thrown here.
     */
    static <T> T onEventThread(Callable<T> work) {
        List<T> result = new ArrayList<>();
        Throwable[] failure = new Throwable[1];
        try {
            EventQueue.invokeAndWait(() -> {
                try {
                    result.add(work.call());
                } catch (InvocationTargetException e) {
                    failure[0] = e.getCause();
                } catch (Exception e) {
                    failure[0] = e;
                }
            });
        } catch (InterruptedException | InvocationTargetException e) {
            throw new IllegalStateException(e);
        }
        if (failure[0] instanceof RuntimeException) {
            throw (RuntimeException) failure[0];
        }
        if (failure[0] != null) {
            throw new IllegalStateException(failure[0].toString(), failure[0]);
        }
        return result.get(0);
    }
}
