/*
 * Loads example/application.properties relative to the working directory, maps its ecm.* keys onto
 * CoreConfig through Spring Boot's Binder, and hands the resulting login and OAuth URLs to
 * MaybankCoreInterface before one callLogin whose callback prints the outcome on one line.
 */
package example;

import com.ralbetor.core.caller.MaybankCoreInterface;
import com.ralbetor.core.constant.CoreConfig;

import java.io.FileReader;
import java.util.Properties;

import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.boot.context.properties.source.MapConfigurationPropertySource;

/**
 * A caller's part: binds CoreConfig from example/application.properties and logs in with the user
 * name and password given as arguments.
 */
public class LoginExample {

	public static void main(String[] args) throws Exception {
		Properties settings = new Properties();
		try (FileReader reader = new FileReader("example/application.properties")) {
			settings.load(reader);
		}
		CoreConfig config = new Binder(new MapConfigurationPropertySource(settings)).bind("ecm", CoreConfig.class).get();

		MaybankCoreInterface core = new MaybankCoreInterface(config.getLoginUrl(), config.getOauthUrl());
		// args[0] is the user name and args[1] the password; with fewer than two arguments this
		// throws before callLogin runs.
		core.callLogin(args[0], args[1], (success, response) -> System.out.println(success + " "
				+ response.getResponseCode() + " " + response.getDescErrorCode() + " / " + response.getDescErrorCodeEN()));
	}
}
