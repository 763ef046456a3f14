/*
 * The host's part, a stand-in for the form platform's client, which cannot be had here: opens a
 * form by id on the data files given, does the user's actions in order on the form the user works
 * in (the last one open), and prints what the user would see.
 *
 * Usage: Launcher <formId>[@pk][?param=value&...]|<action> [data.json|data.sql|app_<id>.json ...] [action ...]
 * (a file app_<id>.json is the metadata of an app and its menus, the others data).
 * Open and show (a child of the form the user works in) take custom parameters: formId?key=value&key=value
 * (a value 123L is a Long, true/false a Boolean, text:value the text value; the key pageId names the page);
 * list:entity in the form id's place opens the entity's list as a menu does.
 * Actions: set:field=value | set:field[row]=value | click:key | item:toolbar/item | op:key
 *   | select:pk,pk | link:field@row | confirm:Yes|No|Cancel | return | close | show:formId[@pk]
 *   | filter:grid/field/cp/value|value | taskclick | open:formId[@pk] | user:id
 *   | task:className[/key=value,...] (true/false a Boolean; its end and answer are shown) | node:tree/nodeId | expand:tree/nodeId | check:tree/nodeId,nodeId
 *   | search:searchKey=text (or searchKey/text) | row:grid/row[,row...] (rows ticked, the first clicked)
 *   | tab:tab/page | fastsearch:filterContainer/text/field,field | dblclick:pk (a list opens the row's bill)
 *   | pick:listControl/row,row (rows of a list control on a form) | rows:grid/row,row (rows ticked)
 *   | query (a report runs its query)
 *   | upload:control[=file] (the file, else the one downloaded last) | tenant:id | account:id
 *   | import:entity[/file.json]
 * The stand-in's key service is served on this machine (see KmsWorkKeyServer).
 */
package kd.bos.launcher;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.form.MessageBoxResult;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.FormMetadata;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.DataStore;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import java.io.InputStream;
import java.io.UncheckedIOException;
import kd.bos.cache.CacheFactory;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.openapi.mc.KmsWorkKeyServer;

public class Launcher {
    public static void main(String[] args) throws IOException {
        try {
            System.out.print(run(args));
        } finally {
            KmsWorkKeyServer.stop();
        }
    }

    /** Runs the launcher and returns what it prints. */
    public static String run(String... args) throws IOException {
        StringBuilder out = new StringBuilder();
        KmsWorkKeyServer.serve();
        List<String> actions = new ArrayList<>();
        for (String arg : Arrays.asList(args).subList(1, args.length)) {
            if (arg.endsWith(".json") && !arg.contains(":") && Path.of(arg).getFileName().toString().startsWith("app_")) {
                String name = Path.of(arg).getFileName().toString();
                FormMetadata.load(name.substring(0, name.length() - ".json".length()), Files.readString(Path.of(arg), StandardCharsets.UTF_8));
            } else if (arg.endsWith(".json") && !arg.contains(":")) {
                DataStore.get().importJson(Files.readString(Path.of(arg), StandardCharsets.UTF_8));
            } else if (arg.endsWith(".sql") && !arg.contains(":")) {
                DB.runScript(Files.readString(Path.of(arg), StandardCharsets.UTF_8));
            } else {
                actions.add(arg);
            }
        }
        int seen = 0;
        if (args[0].contains(":")) {
            actions.add(0, args[0]);
        } else {
            act("open:" + args[0]);
        }
        for (String action : actions) {
            seen = flush(out, seen);
            out.append("> ").append(action).append('\n');
            try {
                act(action);
            } catch (RuntimeException e) {
                out.append("  ! ").append(e).append('\n');
            }
        }
        flush(out, seen);
        out.append("--- forms open\n");
        for (FormView view : FormRuntime.getOpenViews()) {
            out.append(view.describe());
        }
        return out.toString();
    }

    private static int flush(StringBuilder out, int seen) {
        List<String> log = FormRuntime.getLog();
        for (String line : log.subList(seen, log.size())) {
            out.append("  ").append(line).append('\n');
        }
        return log.size();
    }

    /** Does one action of the user. */
    public static void act(String action) {
        int colon = action.indexOf(':');
        String verb = colon < 0 ? action : action.substring(0, colon);
        String arg = colon < 0 ? "" : action.substring(colon + 1);
        FormView view = FormRuntime.active();
        switch (verb) {
            case "open":
            case "show": {
                String[] withParams = arg.split("\\?", 2);
                String[] parts = withParams[0].split("@", 2);
                java.util.Map<String, Object> params = new java.util.LinkedHashMap<>();
                if (withParams.length > 1) {
                    for (String kv : withParams[1].split("&")) {
                        String[] p = kv.split("=", 2);
                        String v = p.length > 1 ? p[1] : "";
                        params.put(p[0], v.startsWith("text:") ? v.substring("text:".length())
                                : "true".equals(v) || "false".equals(v) ? (Object) Boolean.valueOf(v)
                                : v.matches("-?\\d+L") ? (Object) Long.valueOf(v.substring(0, v.length() - 1)) : v);
                    }
                }
                if (parts[0].startsWith("list:")) {
                    // the entity's own list, as a menu opens it
                    ListShowParameter list = new ListShowParameter();
                    list.setBillFormId(parts[0].substring("list:".length()));
                    params.forEach((k, v) -> {
                        if ("pageId".equals(k)) {
                            list.setPageId(String.valueOf(v));
                        } else {
                            list.setCustomParam(k, v);
                        }
                    });
                    FormRuntime.show(list, "show".equals(verb) ? view : null);
                    break;
                }
                FormRuntime.open(parts[0], parts.length > 1 ? parts[1] : null, params, "show".equals(verb) ? view : null);
                break;
            }
            case "set": {
                String[] kv = arg.split("=", 2);
                String value = kv.length > 1 && !kv[1].isEmpty() ? kv[1] : null;
                if (kv[0].endsWith("]")) {
                    int open = kv[0].indexOf('[');
                    int row = Integer.parseInt(kv[0].substring(open + 1, kv[0].length() - 1));
                    view.getModel().setValue(kv[0].substring(0, open), value, row);
                } else {
                    view.setValue(kv[0], value);
                }
                break;
            }
            case "click":
                view.click(arg);
                break;
            case "item": {
                String[] parts = arg.split("/", 2);
                view.itemClick(parts[0], parts[1]);
                break;
            }
            case "op":
                view.invokeOperation(arg);
                break;
            case "select":
                if (view instanceof ListView) {
                    ((ListView) view).select((Object[]) arg.split(","));
                } else {
                    ((BillList) view.getControl("billlistap")).select((Object[]) arg.split(","));
                }
                break;
            case "link": {
                String[] parts = arg.split("@", 2);
                if (view instanceof ListView) {
                    ((ListView) view).hyperLinkClick(parts[0], Integer.parseInt(parts[1]));
                } else if (view instanceof kd.bos.mvc.report.ReportView) {
                    ((kd.bos.report.ReportList) view.getControl("reportlistap")).hyperLinkClick(parts[0], Integer.parseInt(parts[1]));
                } else {
                    entryGridOf(view, parts[0]).hyperLinkClick(parts[0], Integer.parseInt(parts[1]));
                }
                break;
            }
            case "rows": {
                String[] parts = arg.split("/", 2);
                EntryGrid grid = view.getControl(parts[0]);
                grid.getEntryState().setSelectedRows(Arrays.stream(parts[1].split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            }
            case "query":
                ((kd.bos.mvc.report.ReportView) view).query();
                break;
            case "confirm":
                view.answerConfirm(MessageBoxResult.valueOf(arg));
                break;
            case "return":
                ((ListView) view).returnSelected();
                break;
            case "close":
                view.close();
                break;
            case "filter": {
                String[] parts = arg.split("/", 4);
                FilterGrid grid = view.getControl(parts[0]);
                grid.addFilterRow(parts[1], parts[2], Arrays.asList(parts[3].split("\\|")));
                break;
            }
            case "taskclick":
                JobForm.clickTask(arg.isEmpty() ? JobForm.lastTaskId() : arg);
                break;
            case "user":
                RequestContext.get().setUserId(arg);
                break;
            case "task": {
                String[] parts = arg.split("/", 2);
                JobInfo job = new JobInfo();
                job.setTaskClassname(parts[0]);
                if (parts.length > 1) {
                    for (String kv : parts[1].split(",")) {
                        String[] p = kv.split("=", 2);
                        job.getParams().put(p[0], "true".equals(p[1]) || "false".equals(p[1]) ? (Object) Boolean.valueOf(p[1]) : p[1]);
                    }
                }
                JobForm.dispatch(new JobFormInfo(job), view);
                break;
            }
            case "node":
            case "expand":
            case "check": {
                String[] parts = arg.split("/", 2);
                kd.bos.form.control.TreeView tree = view.getControl(parts[0]);
                if ("node".equals(verb)) {
                    tree.clickNode(parts[1]);
                } else if ("expand".equals(verb)) {
                    tree.expandNode(parts[1]);
                } else {
                    for (String nodeId : parts[1].split(",")) {
                        tree.checkNode(nodeId);
                    }
                }
                break;
            }
            case "search": {
                int eq = arg.indexOf('=');
                int slash = arg.indexOf('/');
                String[] kv = arg.split(eq >= 0 && (slash < 0 || eq < slash) ? "=" : "/", 2);
                ((kd.bos.form.control.Search) view.getControl(kv[0])).enter(kv.length > 1 ? kv[1] : "");
                break;
            }
            case "page":
                ((ListView) view).showPage(Integer.parseInt(arg));
                break;
            case "row": {
                String[] parts = arg.split("/", 2);
                kd.bos.form.control.EntryGrid grid = view.getControl(parts[0]);
                String[] items = parts[1].split(",");
                if (items.length == 1) {
                    grid.rowClick(Integer.parseInt(items[0].trim()));
                    break;
                }
                int[] rows = new int[items.length];
                for (int i = 0; i < items.length; i++) {
                    rows[i] = Integer.parseInt(items[i].trim());
                }
                grid.selectRows(rows);
                grid.entryRowClick(rows[0]);
                break;
            }
            case "tab": {
                String[] parts = arg.split("/", 2);
                ((kd.bos.form.container.Tab) view.getControl(parts[0])).tabSelect(parts[1]);
                break;
            }
            case "fastsearch": {
                String[] parts = arg.split("/", 3);
                ((FilterContainer) view.getControl(parts[0])).fastSearch(parts[1], parts[2].split(","));
                break;
            }
            case "pick": {
                String[] parts = arg.split("/", 2);
                kd.bos.list.BillList list = view.getControl(parts[0]);
                list.getEmbeddedList().select(java.util.Arrays.stream(parts[1].split(",")).mapToInt(Integer::parseInt).toArray());
                break;
            }
            case "dblclick":
                ((ListView) view).showBill(arg);
                break;
            case "upload": {
                String[] parts = arg.split("=", 2);
                String file = parts.length > 1 ? parts[1] : FormRuntime.getLastDownload();
                try (InputStream in = Files.newInputStream(Path.of(file))) {
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache()
                            .saveAsUrl(Path.of(file).getFileName().toString(), in, 7200);
                    AttachmentPanel panel = view.getControl(parts[0]);
                    panel.upload(url, Path.of(file).getFileName().toString());
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                break;
            }
            case "import": {
                String[] parts = arg.split("/", 2);
                if (parts.length > 1) {
                    kd.bos.form.plugin.impt.BatchImportService.importFile(parts[0], parts[1], view);
                } else {
                    kd.bos.form.plugin.impt.BatchImportService.downloadTemplate(arg);
                }
                break;
            }
            case "tenant":
                RequestContext.get().setTenantId(arg);
                break;
            case "account":
                RequestContext.get().setAccountId(arg);
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
    }

    /** The entry grid that shows a field. */
    private static EntryGrid entryGridOf(FormView view, String field) {
        for (String entry : view.getMetadata().getEntryKeys()) {
            if (view.getMetadata().getEntryFields(entry).contains(field)) {
                return view.getControl(entry);
            }
        }
        throw new IllegalArgumentException("The form " + view.getMetadata().getId() + " shows no entry field " + field);
    }
}
