/*
 * Stand-in for the form platform's page service, which cannot be had here: opens a form by id,
 * keeps the open pages, and knows which form the user works in (the last one open).
 */
package kd.bos.mvc;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class FormRuntime {
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static final Deque<FormView> OPEN = new ArrayDeque<>();
    private static final List<String> OPENED = new ArrayList<>();
    private static final List<String> LOG = new ArrayList<>();

    /** Opens a form by id, a list form as a list, a bill with a key as that stored object. */
    public static FormView open(String formId, Object pk) {
        return open(formId, pk, new HashMap<>(), null);
    }

    /** Opens a form by id with custom parameters, as a child of a form where one is given. */
    public static FormView open(String formId, Object pk, Map<String, Object> params, FormView parent) {
        FormMetadata meta = FormMetadata.get(formId);
        if (meta == null) {
            throw new IllegalArgumentException("no metadata for form " + formId);
        }
        FormShowParameter p;
        if (meta.isList()) {
            p = new ListShowParameter();
            ((ListShowParameter) p).setBillFormId(meta.getEntityId());
        } else if ("bill".equals(meta.getType()) || "base".equals(meta.getType())) {
            p = new BillShowParameter();
            ((BillShowParameter) p).setPkId(pk);
        } else if ("report".equals(meta.getType())) {
            p = new kd.bos.report.ReportShowParameter();
        } else {
            p = new FormShowParameter();
        }
        p.setFormId(formId);
        params.forEach((k, v) -> {
            if ("pageId".equals(k)) {
                p.setPageId(String.valueOf(v));
            } else {
                p.setCustomParam(k, v);
            }
        });
        return show(p, parent);
    }

    /** Opens the form a show parameter names; null where it has no layout here or was cancelled. */
    public static synchronized FormView show(FormShowParameter p, FormView parent) {
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
        }
        // a map parameter reaches the form as a JSON object, as it travels between the platform's client and server
        p.getCustomParams().replaceAll((k, v) -> v instanceof Map
                ? JSON.parseObject(JSON.toJSONString(v, SerializerFeature.WriteNonStringKeyAsString)) : v);
        FormMetadata meta = FormMetadata.get(p.getFormId());
        FormView view;
        if (p instanceof ListShowParameter && (meta == null || !meta.isList())) {
            String entity = ((ListShowParameter) p).getBillFormId();
            FormMetadata entityMeta = FormMetadata.get(entity);
            meta = entityMeta == null ? null : FormMetadata.get(entityMeta.getListFormId());
            if (meta == null) {
                meta = entityMeta;
            }
            view = meta == null ? null : new ListView(meta, entity, p, parent);
        } else if (meta != null && meta.isList()) {
            String entity = p instanceof ListShowParameter && ((ListShowParameter) p).getBillFormId() != null
                    ? ((ListShowParameter) p).getBillFormId() : meta.getEntityId();
            view = new ListView(meta, entity, p, parent);
        } else if (meta != null && "report".equals(meta.getType())) {
            view = new kd.bos.mvc.report.ReportView(meta, p, parent);
        } else {
            view = meta == null ? null : new FormView(meta, p, parent);
        }
        String name = p.getFormId() != null ? p.getFormId() : ((ListShowParameter) p).getBillFormId() + " list";
        if (view == null) {
            OPENED.add(name + " (no layout here) " + p.getCustomParams());
            log("opened " + name + " (no layout here) " + p.getCustomParams());
            return null;
        }
        if (p.getCaption() == null) {
            p.setCaption(meta.getName());
        }
        PAGES.put(view.getPageId(), view);
        OPEN.push(view);
        OPENING.add(view);
        boolean opened = view.open();
        OPENING.remove(view);
        if (!opened) {
            OPEN.remove(view);
            PAGES.remove(view.getPageId());
            return null;
        }
        OPENED.add(name + " " + p.getCustomParams());
        log("opened " + name + (p.getCustomParams().isEmpty() ? "" : " " + p.getCustomParams()));
        return view;
    }

    /** What the user sees happen, in order: forms opened, messages, notifications. */
    public static synchronized void log(String line) {
        LOG.add(line);
    }

    public static synchronized List<String> getLog() {
        return new ArrayList<>(LOG);
    }

    /** A page whose place another form takes: it goes from the session without closing. */
    public static synchronized void replaced(FormView view) {
        OPEN.remove(view);
        PAGES.values().remove(view);
    }

    public static synchronized void closed(FormView view) {
        OPEN.remove(view);
        PAGES.remove(view.getPageId());
    }

    /**
     * The open page of that id; a page shown again in place under a new id is found by it. A page
     * is known to the session once its opening is done, so one still opening is not found.
     */
    public static synchronized FormView getView(String pageId) {
        FormView view = PAGES.get(pageId);
        if (view == null) {
            for (FormView open : OPEN) {
                if (open.getPageId().equals(pageId)) {
                    view = open;
                    break;
                }
            }
        }
        return OPENING.contains(view) ? null : view;
    }

    /** The form the user works in: the last one opened that is still open. */
    public static synchronized FormView active() {
        return OPEN.peek();
    }

    /** The forms opened so far, with the parameters they were opened with. */
    public static synchronized List<String> getOpened() {
        return new ArrayList<>(OPENED);
    }

    public static synchronized void reset() {
        PAGES.clear();
        OPENING.clear();
        OPEN.clear();
        OPENED.clear();
        LOG.clear();
    }

    /** The forms open, the first opened first. */
    public static synchronized List<FormView> getOpenViews() {
        List<FormView> views = new ArrayList<>(OPEN);
        java.util.Collections.reverse(views);
        return views;
    }

    /** Opens a form by id with the parameters given (a list opening it passes its own). */
    public static FormView open(String formId, Object pk, Map<String, Object> params) {
        return open(formId, pk, params, null);
    }

    /** Brings the open page of the id forward: it becomes the form the user works in. */
    public static synchronized void activate(String pageId) {
        FormView view = getView(pageId);
        if (view != null) {
            OPEN.remove(view);
            OPEN.push(view);
            log("activated " + view.getMetadata().getId());
        }
    }

    /**
     * Copies the form's data into a new form of the same id, opened with the source's parameters;
     * the copy has no key yet. Null where a plug-in cancelled the open.
     */
    public static synchronized FormView copy(FormView source) {
        kd.bos.bill.BillShowParameter p = new kd.bos.bill.BillShowParameter();
        p.setFormId(source.getMetadata().getId());
        p.setCustomParams(new java.util.HashMap<>(source.getFormShowParameter().getCustomParams()));
        p.setStatus(kd.bos.bill.OperationStatus.ADDNEW);
        p.setCaption(source.getMetadata().getName());
        FormView parent = (FormView) source.getParentView();
        if (parent != null) {
            p.setParentPageId(parent.getPageId());
        }
        FormView view = new FormView(source.getMetadata(), p, parent);
        kd.bos.dataentity.entity.DynamicObject data = source.getModel().getDataEntity();
        kd.bos.dataentity.entity.DynamicObject copy = new kd.bos.dataentity.entity.DynamicObject(data.getDynamicObjectType());
        for (kd.bos.dataentity.metadata.IDataEntityProperty prop : data.getDynamicObjectType().getProperties()) {
            if (!"id".equals(prop.getName()) && !(prop instanceof kd.bos.entity.property.EntryProp)) {
                copy.set(prop.getName(), data.get(prop.getName()));
            }
        }
        view.setCopySource(copy);
        PAGES.put(view.getPageId(), view);
        OPEN.push(view);
        if (!view.open()) {
            OPEN.remove(view);
            PAGES.remove(view.getPageId());
            return null;
        }
        OPENED.add(p.getFormId() + " (copy) " + p.getCustomParams());
        log("opened " + p.getFormId() + " (copy)" + (p.getCustomParams().isEmpty() ? "" : " " + p.getCustomParams()));
        return view;
    }

    private static String lastDownload;

    /** The user's browser downloaded the file of a URL. */
    public static synchronized void downloaded(String url) {
        lastDownload = url;
    }

    /** The URL of the file the user downloaded last, or null. */
    public static synchronized String getLastDownload() {
        return lastDownload;
    }

    /** The user switches to an open page: it becomes the one worked in. */
    public static synchronized void activate(FormView view) {
        if (OPEN.remove(view)) {
            OPEN.push(view);
            log("switched to " + view.getPageId());
        }
    }
    /** The pages being opened: the session knows them once their opening is done. */
    private static final java.util.Set<FormView> OPENING = new java.util.HashSet<>();
}
