/*
 * Keeps, for each consumer identity, a map from codec id to codec class. The map is built from the
 * built-in codecs plus any RecordCodec implementations found in jar files in the directory named
 * by the CustomCodecPath setting. loadCodecs rebuilds an identity's map and calls loadCustomCodecs
 * only when the configured path differs from the last one loaded. get, getAllByIdentity and onInit
 * then create fresh instances from the stored classes. Every access to the shared static state
 * goes through one static lock, and load problems come back as ErrorMessage values instead of
 * being thrown.
 */
package com.melrara.kadeck.api.codec;

import com.melrara.kadeck.api.server.ServerConfig;
import com.melrara.kadeck.api.settings.SettingsRepository;
import com.melrara.kadeck.codec.AvroRecordCodec;
import com.melrara.kadeck.codec.AvroRecordCodecLegacy;
import com.melrara.kadeck.codec.AvroRecordRNCodec;
import com.melrara.kadeck.codec.AvroRecordTRCodec;
import com.melrara.kadeck.codec.CsvRecordCodec;
import com.melrara.kadeck.codec.DoubleRecordCodec;
import com.melrara.kadeck.codec.EmbeddedAvroRecordCodec;
import com.melrara.kadeck.codec.FloatRecordCodec;
import com.melrara.kadeck.codec.IntegerRecordCodec;
import com.melrara.kadeck.codec.JsonRecordCodec;
import com.melrara.kadeck.codec.LongRecordCodec;
import com.melrara.kadeck.codec.RecordCodec;
import com.melrara.kadeck.codec.StringRecordCodec;

import io.netty.util.internal.StringUtil;

import java.io.File;
import java.io.IOException;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicReference;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.json.Json;
import javax.json.JsonBuilderFactory;
import javax.json.JsonObject;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CodecRepository {

  private static final Logger log = LogManager.getLogger(CodecRepository.class);

  /**
   * Static, so every CodecRepository instance shares this map and the lock below that guards it.
   */
  private static final Map<String, Map<String, Class<? extends RecordCodec>>> codecClassByIdentity = new HashMap<>();
  private static final Object lock = new Object();
  /**
   * Classes found under the last loaded path, shared by every identity; loadCodecs replaces the
   * list and never appends to it.
   */
  private static List<Class<RecordCodec>> customCodecs;
  /**
   * Path whose jars filled customCodecs, compared case-insensitively with the configured path;
   * null until a load succeeds or an empty path is configured.
   */
  private static String loadedPath = null;

  /**
   * Returns a new instance on each call. It returns null when the identity was never loaded, when
   * the key is unknown, or when the no-argument constructor throws; that failure is only logged.
   */
  public RecordCodec get(String identity, String codecKey) {
    synchronized (lock) {
      try {
        if (!codecClassByIdentity.containsKey(identity)
            || !codecClassByIdentity.get(identity).containsKey(codecKey)) {
          return null;
        }
        return codecClassByIdentity.get(identity).get(codecKey).getConstructor().newInstance();
      } catch (Exception e) {
        log.error("Error during instantiation of codec " + codecKey + ".", e);
        return null;
      }
    }
  }

  /**
   * Rebuilds and stores the codec class map for one identity and returns the last error met, or
   * null. Custom codecs go in first and built-ins after, so a built-in whose id equals a custom
   * codec's id replaces it. Each failure overwrites the AtomicReference, so only the most recent
   * problem is returned.
   */
  public ErrorMessage loadCodecs(String identity) {
    synchronized (lock) {
      AtomicReference<ErrorMessage> errorMessage = new AtomicReference<>();
      if (SettingsRepository.get(CUSTOM_CODEC_PATH_SETTING).isPresent()) {

        String path =
            SettingsRepository.get(CUSTOM_CODEC_PATH_SETTING).get().getValue();

        // Only reload custom codecs when the configured path has changed.
        if (path.length() > 0 && !path.equalsIgnoreCase(loadedPath)) {
          try {
            // The list is reset before loading, so a failed load leaves no custom codecs instead
            // of those from the previous path. loadedPath stays unchanged, so the next call
            // retries.
            customCodecs = new ArrayList<>();
            customCodecs = loadCustomCodecs(path);
            loadedPath = path;
          } catch (Exception ex) {

            // A path that is not a directory makes listFiles return null, and the exception
            // Arrays.stream then throws lands here, which is what the message text assumes; other
            // load errors reach this branch as well.
            errorMessage.set(new ErrorMessage(
                "Could not load custom codecs. Path is not a directory.",
                "custom codecs", ex.getMessage(),
                "Check path '" + path + "' and try again.", ex));
          }
        }
        // An empty path clears the custom codecs and records the empty path as loaded.
        if (path.length() == 0) {
          customCodecs = new ArrayList<>();
          loadedPath = path;
        }
      } else {
        customCodecs = new ArrayList<>();
      }

      Map<String, RecordCodec> codecs = new HashMap<>();
      // Each custom class is constructed once, only to read its id; a class whose constructor
      // throws is skipped and leaves an error.
      customCodecs.stream().map(recordCodecClass -> {
        try {
          return recordCodecClass.getConstructor().newInstance();
        } catch (Exception e) {
          errorMessage.set(new ErrorMessage(
              "Could not instantiate custom codec.", recordCodecClass.getName(),
              "Could not instantiate custom codec.", "Instantiation Error",
              e));

          log.error(
              "Could not instantiate custom codec " + recordCodecClass.getName(),
              e);
        }
        return null;
      }).filter(Objects::nonNull).forEach(recordCodec -> {
        codecs.put(recordCodec.id(), recordCodec);
      });

      RecordCodec recordDecoder = new JsonRecordCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new StringRecordCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new AvroRecordCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new AvroRecordRNCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new AvroRecordTRCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new AvroRecordCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new EmbeddedAvroRecordCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new IntegerRecordCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new LongRecordCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new DoubleRecordCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new FloatRecordCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new CsvRecordCodec();
      codecs.put(recordDecoder.id(), recordDecoder);
      recordDecoder = new AvroRecordCodecLegacy();
      codecs.put(recordDecoder.id(), recordDecoder);

      // Only classes are stored, so later lookups build new instances instead of sharing the ones
      // created above.
      Map<String, Class<? extends RecordCodec>> codecClasses = new HashMap<>();
      for (Map.Entry<String, RecordCodec> entry : codecs.entrySet())
        if (codecClasses.put(entry.getKey(), entry.getValue().getClass()) != null)
          throw new IllegalStateException("Duplicate key");

      // Replaces any earlier map for this identity, which drops codecs registered through
      // addCodec.
      codecClassByIdentity.put(identity, codecClasses);

      return errorMessage.get();
    }
  }

  /**
   * Scans the top level of path for files ending in .jar, lists their class entries, loads each
   * one through a URLClassLoader for that jar and keeps the classes that implement RecordCodec.
   * Per-jar and per-class errors are logged and skipped. Only a failure outside those handlers,
   * such as a null file listing, reaches the caller.
   */
  public List<Class<RecordCodec>> loadCustomCodecs(String path) throws IOException {

    ArrayList<Class<RecordCodec>> recordCodecImplementations = new ArrayList<>();

    Arrays.stream(new File(path).listFiles()).forEach(jarFile -> {
      if (jarFile.getName().endsWith(".jar")) {

        ArrayList<String> recordCodecImplementationCandidates =
            new ArrayList<>();

        log.info("[Custom codecs] Found {}. Start loading classes...",
            jarFile.getName());

        try {
          // The jar is opened through a jar: URL ending in !/, which names the archive root.
          JarURLConnection connection = (JarURLConnection) new URL(
              "jar:file:" + jarFile.getAbsolutePath() + "!/").openConnection();
          JarFile file = connection.getJarFile();
          Enumeration<JarEntry> entries = file.entries();
          while (entries.hasMoreElements()) {
            JarEntry e = entries.nextElement();
            if (e.getName().endsWith(".class") && !e.getName()
                .contains("module-info")) {
              // Turns an entry path into a binary class name by swapping slashes for dots and
              // cutting the six characters of .class. For example, com/x/MyCodec.class becomes
              // com.x.MyCodec; the swap keeps the length, so the cut is right.
              recordCodecImplementationCandidates.add(e.getName()
                  .replace("/", ".")
                  .substring(0, e.getName().length() - 6));
            }
          }
        } catch (IOException e) {
          log.error(
              "[Custom codecs] Error while loading custom codecs - finding jars.",
              e);
        }

        try {

          // A new loader is made for each jar, with the system class loader as its default parent.
          ClassLoader cl = new URLClassLoader(new URL[]{
              new URL("jar:file:" + jarFile.getAbsolutePath() + "!/")});

          recordCodecImplementationCandidates.forEach(candidate -> {
            try {
              // getInterfaces lists only the interfaces the class declares directly, so a codec
              // that inherits RecordCodec through a superclass is not found. Names are compared
              // rather than Class objects.
              Class<?>[] interfaces = cl.loadClass(candidate).getInterfaces();

              // Nochmal getInterfaces und überprüfen, ob es RecordCodec impl.
              Optional<Class<?>> implementation = Arrays.stream(interfaces)
                  .filter(aClass -> aClass.getName()
                      .equals(RecordCodec.class.getName()))
                  .findFirst();

              if (implementation.isPresent()) {
                recordCodecImplementations
                    .add((Class<RecordCodec>) cl.loadClass(candidate));
              }
            } catch (Exception | LinkageError loadError) {
              // LinkageError is caught too, so a class with missing dependencies skips only that
              // class and not the rest of the jar.
              log.error("[Custom codecs] Loading classes... Error loading class {}:",
                  candidate);
              log.error("[Custom codecs] Cause:", loadError);
              log.error("[Custom codecs] Continuing loading codec classes - maybe your codec works anyway.");
            }
          });
        } catch (MalformedURLException e) {
          e.printStackTrace();
        }
      }
      log.info("[Custom codecs] Finished loading {}.", jarFile.getName());

    });

    return recordCodecImplementations;
  }

  /**
   * Loads the identity's codecs, then constructs each class and calls its onInit with properties
   * from serverConfig. Errors are collected rather than thrown: the load error comes first if
   * there is one, then one entry per codec that failed.
   */
  public List<ErrorMessage> onInit(ServerConfig serverConfig,
                                   String identity) {
    List<ErrorMessage> errors = new ArrayList<>();
    ErrorMessage errorLoadingCodecs = loadCodecs(identity);

    if (errorLoadingCodecs != null) {
      errors.add(errorLoadingCodecs);
    }
    Map<String, Class<? extends RecordCodec>> codecClasses;
    synchronized (lock) {
      // If loadCodecs returned instead of throwing, it stored a map for this identity, so the map
      // is not null here.
      codecClasses = codecClassByIdentity.get(identity);
    }
    codecClasses.values().stream().filter(Objects::nonNull).forEach(aClass -> {
      RecordCodec recordCodec = null;
      try {
        recordCodec = aClass.getConstructor().newInstance();
        recordCodec.onInit(serverConfig.toCodecProperties());
        log.info("Initialized codec {}.", recordCodec.id());
      } catch (Exception e) {
        // A null recordCodec means the constructor failed, so the class name is reported instead
        // of the id and the action is instantiation. Otherwise onInit failed, and the codec's own
        // id is used.
        final String id = recordCodec == null ? aClass.getName() : recordCodec.id();
        final String action = recordCodec == null ? "instantiation" : "initialization";
        log.error("Error during " + action + " of codec " + id + ".", e);
        ErrorMessage errorMessage = new ErrorMessage(
            String.format("Error during %s of %s", action, id),
            id,
            e.getCause() != null ? ExceptionUtils.getRootCauseMessage(e) : "Could not initialise " + id + ". " + e.toString(),
            "Initialisation Error",
            e);
        errors.add(errorMessage);
        log.error(errorMessage);
      }
    });
    return errors;
  }

  /**
   * Returns new instances keyed by codec id, loading the identity's codecs first if they were
   * never loaded. Codecs that fail to construct are logged and left out.
   */
  public Map<String, RecordCodec> getAllByIdentity(String identity) {
    synchronized (lock) {
      if (!codecClassByIdentity.containsKey(identity)) {
        loadCodecs(identity);
      }
      if (codecClassByIdentity.containsKey(identity)) {
        Map<String, Class<? extends RecordCodec>> codecs = codecClassByIdentity.get(identity);
        Map<String, RecordCodec> instances = new HashMap<>();
        for (Map.Entry<String, Class<? extends RecordCodec>> entry : codecs.entrySet()) {
          try {
            instances.put(entry.getKey(), entry.getValue().getConstructor().newInstance());
          } catch (Exception e) {
            log.error("Error during instantiation of codec " + entry.getValue().getName() + ".", e);
          }
        }
        return instances;
      }
    }
    return null;
  }

  /**
   * Registers the codec's class under its id in every identity loaded so far. Identities loaded
   * later, or reloaded by loadCodecs, do not include it.
   */
  public void addCodec(RecordCodec codec) {
    synchronized (lock) {
      codecClassByIdentity.forEach((s, stringRecordCodecMap) -> {
        stringRecordCodecMap.put(codec.id(), codec.getClass());
        codecClassByIdentity.put(s, stringRecordCodecMap);
      });
    }

  }

  /**
   * Settings key whose value names the directory scanned for custom codec jars.
   */
  public static final String CUSTOM_CODEC_PATH_SETTING = "CustomCodecPath";

  /**
   * An inner, non-static class, so it can only be created with a CodecRepository instance, as the
   * methods here do.
   */
  public class ErrorMessage {

    public final String message;
    public final String decoderId;
    public final String cause;
    public final String hint;
    public final Throwable throwable;

    @Override
    public String toString() {
      // Reports the cause of throwable rather than throwable itself, so a throwable without a
      // cause shows as null.
      return String.format(
          "Could not initialise %s decoder. Cause %s", decoderId,
          throwable.getCause());
    }

    protected JsonBuilderFactory jsonBuilderFactory =
        Json.createBuilderFactory(Collections.emptyMap());

    public JsonObject toJson() {
      // message, cause and hint become empty strings when null or empty; decoderId is added as it
      // is.
      return jsonBuilderFactory.createObjectBuilder()
          .add("message", StringUtil.isNullOrEmpty(message) ? "" : message)
          .add("decoder", decoderId)
          .add("cause", StringUtil.isNullOrEmpty(cause) ? "" : cause)
          .add("hint", StringUtil.isNullOrEmpty(hint) ? "" : hint)
          .build();
    }

    public ErrorMessage(String message, String decoderId, String cause,
                        String hint, Throwable throwable) {
      this.message = message;
      this.decoderId = decoderId;
      this.cause = cause;
      this.hint = hint;
      this.throwable = throwable;
    }
  }
}
