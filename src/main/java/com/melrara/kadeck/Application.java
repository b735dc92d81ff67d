/*
 * Starts the application. A static block reads the build version, then main loads AppConfiguration
 * into the static config field, takes the port and optional keystore TLS from it, and starts the
 * Helidon web server with the handler chain from createRouting. Only after the server is up does
 * main prepare storage, in a fixed order: initDatabase, the settings repository, the stored
 * licence responses, and the embedded cluster entry. initDatabase needs config to be set and
 * creates or extends every table with idempotent statements. createDatabaseDirectory supplies the
 * local database folder when no external database is configured.
 */
package com.melrara.kadeck;

import com.melrara.kadeck.api.GenericErrorHandler;
import com.melrara.kadeck.api.audit.AuditRepository;
import com.melrara.kadeck.api.audit.AuditService;
import com.melrara.kadeck.api.codec.CodecService;
import com.melrara.kadeck.api.embedded.EmbeddedService;
import com.melrara.kadeck.api.group.GroupRepository;
import com.melrara.kadeck.api.group.GroupService;
import com.melrara.kadeck.api.licence.LicenceService;
import com.melrara.kadeck.api.message.LeaseService;
import com.melrara.kadeck.api.message.WsMessageService;
import com.melrara.kadeck.api.role.RoleService;
import com.melrara.kadeck.api.server.ServerRepository;
import com.melrara.kadeck.api.server.ServerService;
import com.melrara.kadeck.api.settings.SettingsRepository;
import com.melrara.kadeck.api.settings.SettingsService;
import com.melrara.kadeck.api.user.CredentialRepository;
import com.melrara.kadeck.api.user.UserRepository;
import com.melrara.kadeck.api.user.UserService;
import com.melrara.kadeck.api.view.ViewRepository;
import com.melrara.kadeck.auth.LoginService;
import com.melrara.kadeck.database.DatabaseController;
import com.melrara.kadeck.health.HealthEndpoints;
import com.melrara.kadeck.health.MetricsEndpoint;
import com.melrara.kadeck.link.LinkCommander;
import com.melrara.kadeck.link.ResponseRepository;
import com.melrara.kadeck.security.AuthenticationProvider;
import com.melrara.kadeck.security.AuthorisationProvider;

import io.helidon.common.configurable.Resource;
import io.helidon.common.http.MediaType;
import io.helidon.common.pki.KeyConfig;
import io.helidon.config.Config;
import io.helidon.config.ConfigSources;
import io.helidon.media.jsonb.JsonbSupport;
import io.helidon.media.jsonp.JsonpSupport;
import io.helidon.security.Security;
import io.helidon.security.integration.webserver.WebSecurity;
import io.helidon.webserver.Routing;
import io.helidon.webserver.StaticContentSupport;
import io.helidon.webserver.WebServer;
import io.helidon.webserver.WebServerTls;
import io.helidon.webserver.tyrus.TyrusSupport;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.websocket.server.ServerEndpointConfig;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Application {
    private final static Logger log = LogManager.getLogger("Main");

    public static final String API_ENDPOINT = "/api";
    /**
     * Assigned once by the static block, before main runs.
     */
    public static final String version;

    /**
     * Default port, replaced in main when the port key is set.
     */
    private static int port = 8143;

    /**
     * Set by main before the server starts. initDatabase reads it, so calling initDatabase before
     * main assigns it fails with a NullPointerException.
     */
    public static AppConfiguration config;

    static {
        // Environment variables are disabled, so only the bundled properties file supplies the
        // version. If that file has no version key, get throws and class initialisation fails
        // before main.
        Config properties = Config.builder()
                .sources(ConfigSources.classpath("application.properties"))
                .disableEnvironmentVariablesSource()
                .build();
        version = properties.get("version").asString().get();
    }

    /**
     * Application main entry point.
     * @param args command line arguments.
     */
    public static void main(final String[] args)
            throws InterruptedException, ExecutionException, TimeoutException, IOException, URISyntaxException {
        log.info("KaDeck {}", version);
        log.info(  "Copyright by Example Software GmbH (www.vendor.example)");
        log.info(  "-----------------------------------");
        log.info(  "Reading configuration...");

        try {
            config = new AppConfiguration();
            // asInt().orElse keeps 8143 when no port key is set; a set value such as 9000 replaces
            // it.
            port = config.getConfig(AppConfiguration.KEY_PORT).asInt().orElse(port);
        } catch (IllegalArgumentException e) {
            // Only IllegalArgumentException, for example one thrown by a subclass's validate, is
            // turned into a logged message and a plain return; any other exception leaves main.
            log.error("Error during startup: {}", e.getMessage());
            return;
        }

        // TLS stays disabled unless a keystore path is configured.
        WebServerTls webServerTls = WebServerTls.builder()
                .enabled(false)
                .build();

        // Once a keystore path is set, the passphrase key becomes required, because get throws
        // when it is missing. The alias is optional, and when its key is absent no alias is set.
        if (config.sslEnabled()) {
            KeyConfig.KeystoreBuilder keystoreBuilder = KeyConfig.keystoreBuilder()
                    .keystore( Resource.create(Paths.get(config.getConfig(AppConfiguration.KEY_KEYSTORE_PATH).asString().get())))
                    .keystorePassphrase(config.getConfig(AppConfiguration.KEY_KEYSTORE_PASS).asString().get().toCharArray());
            if (config.getConfig(AppConfiguration.KEY_KEYSTORE_ALIAS).exists()) {
                keystoreBuilder.keyAlias(config.getConfig(AppConfiguration.KEY_KEYSTORE_ALIAS).asString().get());
            }
            webServerTls = WebServerTls.builder()
                    .privateKey(keystoreBuilder.build())
                    .build();
        }

        log.info(  "Configuration ok.");
        // The start below blocks for up to ten seconds. If the server has not started by then, get
        // throws TimeoutException out of main and none of the database setup after it runs.
        log.info(  "Starting webserver...");

        // start the server
        final WebServer webServer = WebServer.builder()
                .addMediaSupport(JsonpSupport.create())
                .addMediaSupport(JsonbSupport.create())
                .routing(Application::createRouting)
                .port(port)
                .tls(webServerTls)
                .build()
                .start()
                .toCompletableFuture()
                .get(10, TimeUnit.SECONDS);

        // Must run before SettingsRepository.init and setupEmbeddedCluster, which both need the
        // connection and the tables created here.
        initDatabase();
        new SettingsRepository().init();
        // Re-verifies the stored licence response, so the licence state survives a restart.
        LinkCommander.retrieveLicencesFromMemory();

        setupEmbeddedCluster();

        // Logs an https address when the running server reports an SSL context and an http address
        // otherwise.
        if (webServer.configuration().ssl() != null) {
            log.info("Secured server started at: https://localhost:{}", webServer.port());
        } else {
            log.info("Server started at: http://localhost:{}", webServer.port());
        }
    }


    /**
     * Creates new {@link Routing}.
     *
     * @return routing
     */
    public static Routing createRouting() {

        // Both providers are added to one Security instance. WebSecurity is registered first, so
        // it sees every request before the handlers registered after it.
        Security security = Security.builder()
                .addAuthenticationProvider(new AuthenticationProvider())
                .addAuthorizationProvider(new AuthorisationProvider())
                .build();

        // Handlers run in registration order, and each any handler must call req.next() or the
        // request stops there. The any handler on /api/ws/retrieve runs authentication and
        // authorisation before the Tyrus WebSocket endpoint, which is mounted under /api/ws with
        // the path /retrieve. The web app is registered at / after the API, so API paths are tried
        // first. The error handler takes any Exception that a handler throws.
        return Routing.builder()
                .register(WebSecurity.create(security))

                // Allow CORS for a local frontend on port 4200
                .any((req, res) -> {
                    // Added to every response, API and static files alike, before any route
                    // handles the request.
                    res.headers().add("Access-Control-Allow-Origin", "http://localhost:4200");
                    res.headers().add("Access-Control-Allow-Methods", "GET, POST, PATCH, PUT, DELETE, OPTIONS");
                    res.headers().add("Access-Control-Allow-Credentials", "true");
                    res.headers().add("Access-Control-Allow-Headers", "Origin, Content-Type, X-Auth-Token");
                    res.headers().add("Cache-Control", "no-cache");
                    req.next();
                })

                .any((req, res) -> {
                    // Logs at debug level in the form "GET Request to /api/servers".
                    log.debug("{} Request to {}", req.method().name().toUpperCase(), req.uri());
                    req.next();
                })

                // Add health checks
                .register(HealthEndpoints.health())
                .register(HealthEndpoints.live())
                .register(HealthEndpoints.ready())
                // Add metrics
                .register(MetricsEndpoint.metrics())

                .register( API_ENDPOINT + "/auth", new LoginService())
                .register( API_ENDPOINT + "/codecs", new CodecService())
                .register( API_ENDPOINT + "/servers", new ServerService())
                .register( API_ENDPOINT + "/settings", new SettingsService())
                .register( API_ENDPOINT + "/audit", new AuditService())
                .register( API_ENDPOINT + "/users", new UserService())
                .register( API_ENDPOINT + "/roles", new RoleService())
                .register( API_ENDPOINT + "/groups", new GroupService())
                .register( API_ENDPOINT + "/licences", new LicenceService())
                .register( API_ENDPOINT + "/embedded", new EmbeddedService())
                .any( API_ENDPOINT + "/ws/retrieve", WebSecurity.authenticate().authorize())
                .register( API_ENDPOINT + "/lease", new LeaseService())
                .register( API_ENDPOINT + "/ws", TyrusSupport.builder()
                        .register(
                                ServerEndpointConfig.Builder.create(WsMessageService.class, "/retrieve")
                                        .build())
                        .build())

                // WebApp Resources
                .register("/", StaticContentSupport.builder("/ng-kadeck/dist/ng-kadeck")
                        .contentType("js", MediaType.parse("text/javascript"))
                        .welcomeFileName("index.html")
                        .build())

        .error(Exception.class, new GenericErrorHandler())
                .build();
    }

    /**
     * Picks the database and brings its schema up to date on every start. With a db_url key, the
     * database described by config is used; otherwise a database under the folder from
     * createDatabaseDirectory is used. Every statement uses IF NOT EXISTS, so a rerun on an
     * existing database only adds what is missing, and the ALTER TABLE steps add columns to tables
     * that already exist. A SQLException skips the remaining statements, including
     * InitialSetup.init, and is only logged, so startup continues.
     */
    public static void initDatabase() {
        if (config.hasDbSettings()) {
            DatabaseController.createInstance(config);
        } else {
            DatabaseController.createInstance(createDatabaseDirectory());
        }

        try(Connection connection = DatabaseController.getConnection()) {
            // isH2 selects the dialect. On H2 an id column reads "id integer auto_increment
            // PRIMARY KEY"; otherwise it reads "id SERIAL PRIMARY KEY".
            String auto_increment = DatabaseController.isH2 ?
                    "integer auto_increment" :
                    "SERIAL";

            // Used only for the RIGHTS column of the ROLE table: VARCHAR(3800) on H2, TEXT
            // otherwise.
            String TEXT_TYPE =  DatabaseController.isH2 ? "VARCHAR(3800)": "TEXT";
            // %1$s is the server table name and %2$s the id type. One execute carries both the
            // CREATE TABLE and the CREATE INDEX statement.
            connection.createStatement().execute(
                    String.format(
                        "CREATE TABLE IF NOT EXISTS %1$s(" +
                                "id %2$s PRIMARY KEY, " +
                                "NAME VARCHAR(255),  " +
                                "ADDRESS VARCHAR(500)); " +
                                "CREATE INDEX IF NOT EXISTS c_id on %1$s(id);",
                            ServerRepository.TABLE_NAME, auto_increment));
            // Each ALTER below adds one server column if it is absent. The default fills rows that
            // already exist, so SCHEMAREGISTRY reads as an empty string and the later columns read
            // as NULL.
            connection.createStatement().execute(
                    String.format(
                        "ALTER TABLE %1$s ADD IF NOT EXISTS SCHEMAREGISTRY VARCHAR(255) default ''",
                        ServerRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                        "ALTER TABLE %1$s ADD IF NOT EXISTS TS_LOC VARCHAR(500) default NULL",
                        ServerRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                        "ALTER TABLE %1$s ADD IF NOT EXISTS TS_PASS VARCHAR(255) default NULL",
                        ServerRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                        "ALTER TABLE %1$s ADD IF NOT EXISTS KS_LOC VARCHAR(500) default NULL",
                        ServerRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                        "ALTER TABLE %1$s ADD IF NOT EXISTS KS_PASS VARCHAR(255) default NULL",
                        ServerRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                        "ALTER TABLE %1$s ADD IF NOT EXISTS KS_PPASS VARCHAR(255) default NULL",
                        ServerRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                            "ALTER TABLE %1$s ADD IF NOT EXISTS CONFIG VARCHAR(500) default NULL",
                            ServerRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                            "ALTER TABLE %1$s ADD IF NOT EXISTS MECHANISM VARCHAR(255) default NULL",
                            ServerRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                            "ALTER TABLE %1$s ADD IF NOT EXISTS PROTOCOL VARCHAR(50) default NULL",
                            ServerRepository.TABLE_NAME));

            // Must follow the server table, because its foreign key references that table; ON
            // UPDATE CASCADE carries a changed server id into the views. The arguments are the
            // view table, the server table and the id type, so %1$s_%2$s_id names the server index
            // after both tables.
            connection.createStatement().execute(
                    String.format(
                            "CREATE TABLE IF NOT EXISTS %1$s("
                                    + "id %3$s PRIMARY KEY, "
                                    + "TOPIC VARCHAR(255), "
                                    + "NAME VARCHAR(255), "
                                    + "CONFIGURATION TEXT, "
                                    + "ISDEFAULT BOOLEAN, "
                                    + "SERVER integer, "
                                    + "CONSTRAINT server_view_integrity FOREIGN KEY (SERVER) REFERENCES %2$s(id) ON UPDATE CASCADE); "
                                    + "CREATE INDEX IF NOT EXISTS %1$s_id on %1$s(id); "
                                    + "CREATE INDEX IF NOT EXISTS %1$s_%2$s_id on %1$s(server);",
                            ViewRepository.TABLE_NAME, ServerRepository.TABLE_NAME, auto_increment
                    ));

            // Settings are keyed by a string ID, not by a generated id.
            connection.createStatement().execute(
                    String.format(
                    "CREATE TABLE IF NOT EXISTS %1$s("
                            + "ID VARCHAR(255) PRIMARY KEY, "
                            + "VALUE VARCHAR(500)); ", SettingsRepository.TABLE_NAME)
            );

            connection.createStatement().execute(
                    String.format(
                        "ALTER TABLE %1$s ADD IF NOT EXISTS SCHEMA_PROTOCOL VARCHAR(50) default NULL",
                        ServerRepository.TABLE_NAME));

            connection.createStatement().execute(
                    String.format(
                            "ALTER TABLE %1$s ADD IF NOT EXISTS SCHEMA_USERINFO VARCHAR(500) default NULL",
                            ServerRepository.TABLE_NAME));
            // Adds the view columns DESCRIPTION, AUTHOR and LASTUSER, plus two BIGINT timestamps
            // that default to 0.
            connection.createStatement().execute(
                    String.format(
                            "ALTER TABLE %1$s ADD IF NOT EXISTS DESCRIPTION VARCHAR(500) default NULL",
                            ViewRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                            "ALTER TABLE %1$s ADD IF NOT EXISTS AUTHOR VARCHAR(255) default NULL",
                            ViewRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                            "ALTER TABLE %1$s ADD IF NOT EXISTS LASTUSER VARCHAR(255) default NULL",
                            ViewRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                            "ALTER TABLE %1$s ADD IF NOT EXISTS CREATEDAT BIGINT default 0",
                            ViewRepository.TABLE_NAME));
            connection.createStatement().execute(
                    String.format(
                            "ALTER TABLE %1$s ADD IF NOT EXISTS UPDATEDAT BIGINT default 0",
                            ViewRepository.TABLE_NAME));

            // The format arguments come in the other order here: %1$s is the id type and %2$s the
            // audit table name.
            connection.createStatement().execute(
                String.format(
                "CREATE TABLE IF NOT EXISTS %2$s("
                    + "id %1$s PRIMARY KEY, "
                    + "TITLE VARCHAR(255), "
                    + "DETAIL VARCHAR(1024), "
                    + "USERNAME VARCHAR(255), "
                    + "TIMESTAMP BIGINT default 0); ", auto_increment, AuditRepository.TABLE_NAME)
            );

            //Users
            connection.createStatement().execute(
                String.format(
                "CREATE TABLE IF NOT EXISTS %1$s(ID VARCHAR(120) PRIMARY KEY, "
                    + "USERNAME VARCHAR(120), "
                    + "EMAIL VARCHAR(120), "
                    + "CREATED BIGINT DEFAULT 0, "
                    + "FIRSTNAME VARCHAR(60), "
                    + "LASTNAME VARCHAR(60), "
                    + "COMPANY VARCHAR(60), "
                    + "DEPARTMENT VARCHAR(60), "
                    + "POSITION VARCHAR(60), "
                    + "PHONE VARCHAR(30), "
                    + "MOBILE VARCHAR(30)); ", UserRepository.TABLE_NAME));
            // Credentials are a separate table, keyed by the same 120-character ID as the user
            // table.
            connection.createStatement().execute(
                String.format(
                "CREATE TABLE IF NOT EXISTS %1$s(ID VARCHAR(120) PRIMARY KEY, PASSWORD VARCHAR(1024), MODE VARCHAR(10)); ",
                CredentialRepository.TABLE_NAME));
            // The user-role and user-group link tables have no key or constraint, so the schema
            // does not stop the same pair from being stored twice.
            connection.createStatement().execute(
                String.format(
                "CREATE TABLE IF NOT EXISTS %1$s(USERID VARCHAR(120), ROLEID INTEGER); ",
                UserRepository.TABLE_NAME_USER_ROLE));
            connection.createStatement().execute(
                String.format(
                "CREATE TABLE IF NOT EXISTS %1$s(USERID VARCHAR(120), GROUPID INTEGER); ",
                GroupRepository.TABLE_NAME_USER_GROUP));

            //Groups
            connection.createStatement().execute(
                String.format(
                    "CREATE TABLE IF NOT EXISTS %1$s(GROUPID %2$s, ROLEID INTEGER); ",
                    GroupRepository.TABLE_NAME_GROUP_ROLE, auto_increment));
            connection.createStatement().execute(
                String.format(
                    "CREATE TABLE IF NOT EXISTS %1$s(ID %2$s PRIMARY KEY, NAME VARCHAR(120), "
                        + "CREATEDAT BIGINT DEFAULT 0, DESCRIPTION VARCHAR(500)); ",
                        GroupRepository.TABLE_NAME_GROUP, auto_increment));

            // The role table name is the literal ROLE, and its RIGHTS column uses TEXT_TYPE.
            connection.createStatement().execute(
                String.format(
                    "CREATE TABLE IF NOT EXISTS %1$s(ID %2$s PRIMARY KEY, NAME VARCHAR(120), "
                        + "DESCRIPTION VARCHAR(500), CREATEDAT BIGINT DEFAULT 0, RIGHTS %3$s); ",
                        "ROLE", auto_increment, TEXT_TYPE));

            connection.createStatement().execute(
                String.format("CREATE TABLE IF NOT EXISTS %1$s(ID INTEGER, RESPONSE TEXT); ",
                    ResponseRepository.TABLE_NAME));

            // ISDEFAULT is already in the CREATE statement for views, so this ALTER only changes
            // view tables that were created without it.
            connection.createStatement().execute(
                    String.format("ALTER TABLE %1$s ADD IF NOT EXISTS ISDEFAULT BOOLEAN", ViewRepository.TABLE_NAME));

            // Server rows that already exist get KAFKA as their connection type.
            connection.createStatement().execute(
                    String.format("ALTER TABLE %1$s ADD IF NOT EXISTS CONTYPE VARCHAR(50) default 'KAFKA'", ServerRepository.TABLE_NAME));

            // Runs only after every table exists, and only if no statement above threw.
            InitialSetup.init();

        } catch (SQLException e) {
            log.error("Error while initializing database", e);
        }
    }

    /**
     * Chooses a data folder under user.home that depends on the OS; on Linux with home /home/u it
     * yields /home/u/.kadeck/.
     */
    public static String createDatabaseDirectory() {
        String systemOs = System.getProperty("os.name");
        log.info("Running on {}", systemOs);

        String home = System.getProperty("user.home");
        // Each check is a separate substring test on the lower-cased OS name. An OS that matches
        // none leaves home as user.home itself, which is returned if it exists.
        if (systemOs.toLowerCase().contains("win")) {
            home += "\\AppData\\Local\\KaDeck\\";
        }
        if (systemOs.toLowerCase().contains("linux")) {
            home += "/.kadeck/";
        }

        if (systemOs.toLowerCase().contains("mac")) {
            home += "/Library/Application Support/KaDeck/";
        }

        File file = new File(home);
        // An existing folder is returned without checking that it can be written to.
        if (file.exists()) {
            return home;
        }

        // mkdir creates only the last folder of the path. If a parent such as AppData/Local is
        // missing, it fails and the method falls back to the current directory.
        boolean created = file.mkdir();
        if (created && file.canWrite()) {
            return home;
        }

        return "./";
    }

    private static void setupEmbeddedCluster() {
        ServerRepository serverRepository = new ServerRepository();
        if (serverRepository.get(ServerRepository.EMBEDDED_CLUSTER_ID) == null) {
            serverRepository.add(
                    "Embedded Cluster Connection",
                    "127.0.0.1:9092",
                    "",
                    "KAFKA",
                    -2,
                    null, null, null
            );
        }
    }
}
