/*
 * Reflection does all the work. toJsonObject walks the job's class and each superclass up to
 * Object and writes every stored field. fromJsonObject builds a fresh task from the FileOperation
 * named under "type" and sets the same fields back according to their declared types. The queue
 * form is a JSON array of such objects; the single-job form, used by JobMessage and JobUtils, is
 * one object.
 */
package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON form of the job queue (execution.json and the queue broadcast to clients). Each job is an
 * object with its FileOperation name under "type" and every instance field of its class under the
 * field's name, so a job read back equals the job written.
 */
public final class JobQueueCodec {
    private static final String TYPE = "type";

    private JobQueueCodec() {
    }

    public static String toJson(JobQueue queue) {
        JSONArray array = new JSONArray();
        for (ArchiveTaskBase job : queue.jobs) {
            array.put(toJsonObject(job));
        }
        return array.toString();
    }

    public static JobQueue fromJson(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        JobQueue queue = new JobQueue();
        for (int i = 0; i < array.length(); i++) {
            queue.jobs.add(fromJsonObject(array.getJSONObject(i)));
        }
        return queue;
    }

    public static String toJson(ArchiveTaskBase job) {
        return toJsonObject(job).toString();
    }

    public static ArchiveTaskBase jobFromJson(String json) throws JSONException {
        return fromJsonObject(new JSONObject(json));
    }

    private static JSONObject toJsonObject(ArchiveTaskBase job) {
        try {
            JSONObject object = new JSONObject();
            // operationOf finds the type by building a task for every FileOperation and comparing
            // classes, so it fails for a class no operation creates.
            object.put(TYPE, operationOf(job).name());
            for (Class<?> c = job.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (!stored(field)) {
                        continue;
                    }
                    field.setAccessible(true);
                    Object value = field.get(job);
                    // Lists become JSON arrays and enums their constant name; any other value goes
                    // in as it is, with null as JSONObject.NULL.
                    if (value instanceof List) {
                        value = new JSONArray((List<?>) value);
                    } else if (value instanceof Enum) {
                        value = ((Enum<?>) value).name();
                    }
                    object.put(field.getName(), value == null ? JSONObject.NULL : value);
                }
            }
            return object;
        } catch (JSONException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static ArchiveTaskBase fromJsonObject(JSONObject object) throws JSONException {
        ArchiveTaskBase job;
        try {
            // A name with no FileOperation constant becomes a JSONException; a missing "type" key
            // already throws one from getString.
            job = FileOperation.valueOf(object.getString(TYPE)).createTask();
        } catch (IllegalArgumentException e) {
            throw new JSONException("Unknown job type: " + object.opt(TYPE));
        }
        try {
            for (Class<?> c = job.getClass(); c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    // Keys absent from the object leave the field at the value the new task gave
                    // it, so JSON lacking a field still reads.
                    if (!stored(field) || !object.has(field.getName())) {
                        continue;
                    }
                    field.setAccessible(true);
                    String name = field.getName();
                    Class<?> type = field.getType();
                    // JSON null clears only nullable, non-final fields; primitives and final
                    // fields keep their constructor values.
                    if (object.isNull(name)) {
                        if (!type.isPrimitive() && !Modifier.isFinal(field.getModifiers())) {
                            field.set(job, null);
                        }
                    } else if (List.class.isAssignableFrom(type)) {
                        // Lists are filled in place rather than replaced, so a final list field
                        // works too. The field must already hold a mutable List, and elements are
                        // read as strings, e.g. ["a","b"] gives a then b.
                        List<String> list = (List<String>) field.get(job);
                        JSONArray array = object.getJSONArray(name);
                        list.clear();
                        for (int i = 0; i < array.length(); i++) {
                            list.add(array.getString(i));
                        }
                    } else if (Modifier.isFinal(field.getModifiers())) {
                        // Set by the task's constructor (mediaSync).
                    } else if (type == int.class) {
                        // getInt, getLong and getBoolean convert compatible JSON values and throw
                        // JSONException when they can't.
                        field.setInt(job, object.getInt(name));
                    } else if (type == long.class) {
                        field.setLong(job, object.getLong(name));
                    } else if (type == boolean.class) {
                        field.setBoolean(job, object.getBoolean(name));
                    } else if (type == String.class) {
                        field.set(job, object.getString(name));
                    } else if (type.isEnum()) {
                        field.set(job, Enum.valueOf((Class<Enum>) type, object.getString(name)));
                    } else {
                        // Any other field type stops the whole read rather than being skipped, so
                        // a new field kind needs a branch here.
                        throw new JSONException("Unsupported field " + c.getSimpleName() + "." + name);
                    }
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return job;
    }

    private static boolean stored(Field field) {
        int modifiers = field.getModifiers();
        // Static, transient and synthetic fields are left out in both directions, so marking a
        // field transient keeps it out of the JSON.
        return !Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers) && !field.isSynthetic();
    }

    private static FileOperation operationOf(ArchiveTaskBase job) {
        for (FileOperation operation : FileOperation.values()) {
            if (operation.createTask().getClass() == job.getClass()) {
                return operation;
            }
        }
        throw new IllegalArgumentException("Not a FileOperation task: " + job.getClass());
    }
}
