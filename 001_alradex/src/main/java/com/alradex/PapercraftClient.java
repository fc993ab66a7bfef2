package com.alradex;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.Screens;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_442;

@Environment(EnvType.CLIENT)
public class PapercraftClient implements ClientModInitializer {

	private static volatile Process serverProcess;

	@Override
	public void onInitializeClient() {
		// Add a "Paper Worlds" button to the title screen
		ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
			if (screen instanceof class_442) {

				Screens.getButtons(screen).add(
						class_4185.method_46430(class_2561.method_43470("Paper Worlds"), button -> {
							class_310.method_1551().method_1507(new PaperWorldsScreen());
						}).method_46433(5, 5).method_46437(80, 18).method_46431()
				);
			}
		});
		// Register shutdown hook to stop the Paper server when the app exits
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			if (serverProcess != null) {
				System.out.println("Stopping Paper server...");
				serverProcess.destroy();
				try {
					serverProcess.waitFor();
				} catch (InterruptedException e) {
					System.err.println("Interrupted while waiting for server to stop: " + e.getMessage());
					Thread.currentThread().interrupt();
				}
				System.out.println("Paper server stopped.");
			}
		}));
	}

	@Environment(EnvType.CLIENT)
	private static class PaperWorldsScreen extends class_437 {
		protected PaperWorldsScreen() {
			super(class_2561.method_43470("Paper Worlds"));
		}

		@Override
		protected void method_25426() {
			this.method_37063(
					class_4185.method_46430(class_2561.method_43470("My Worlds"), btn -> {
						class_310.method_1551().method_1507(new PaperCreateWorldScreen());
					}).method_46433(this.field_22789 / 2 - 100, this.field_22790 / 2).method_46437(200, 20).method_46431()
			);

			// Add a button to go back to the main menu
			this.method_37063(
					class_4185.method_46430(class_2561.method_43470("Back"), btn -> {
						class_310.method_1551().method_1507(new class_442());
					}).method_46433(this.field_22789 / 2 - 100, this.field_22790 / 2 + 80).method_46437(200, 20).method_46431()
			);
		}

		@Override
		public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
			this.method_25420(context, mouseX, mouseY, delta);
			context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 40, 0xFFFFFF);
			super.method_25394(context, mouseX, mouseY, delta);
		}

		@Environment(EnvType.CLIENT)
		private static class PaperCreateWorldScreen extends class_437 {
			private class_342 worldNameField;

			private final String paperServerUrl = System.getProperty("papercraft.paperServerUrl", "https://api.papermc.io/v2/projects/paper/versions/1.21.4/builds/230/downloads/paper-1.21.4-230.jar");
			private final String serverJarName = "paper-1.21.4-230.jar";

			private boolean isCreatingWorld = false;


			protected PaperCreateWorldScreen() {
				super(class_2561.method_43470("Create Paper World"));
			}

			// Placeholder button shown in place of "New World" while a world is being created
			private class_4185 newWorldPlaceholder =
					class_4185.method_46430(class_2561.method_43470("Creating World..."), btn -> {
							})
							.method_46433(9000, 9000).method_46437(200, 20)
							.method_46431();

			@Override
			protected void method_25426() {
				// Add a text field for the world name
				int textFieldWidth = 200;
				int textFieldHeight = 20;
				int textFieldX = this.field_22789 / 2 - textFieldWidth / 2;
				int textFieldY = this.field_22790 / 2 - textFieldHeight - 10;

				// Create the text field
				this.worldNameField = new class_342(
						this.field_22793,
						textFieldX,
						textFieldY,
						textFieldWidth,
						textFieldHeight,
						class_2561.method_43470("World Name")
				);
				this.worldNameField.method_1880(128); // Limit input length
				this.worldNameField.method_25365(true);  // Focus on the text field by default
				this.method_37063(this.worldNameField);

				this.method_37063(newWorldPlaceholder);

				// Add "New World" button below the text field
				class_4185 newWorldButton = class_4185.method_46430(
								class_2561.method_43470("New World"),
								btn -> {
									if (!isCreatingWorld) {

										isCreatingWorld = true;
										btn.field_22763 = false;

										btn.method_48229(9000, 9000);
										newWorldPlaceholder.method_48229(this.field_22789 / 2 - 100, this.field_22790 / 2 + 20);

										String worldName = this.worldNameField.method_1882();
										// Download, file writes and launch run off the render thread; widgets change back on it
										new Thread(() -> createNewPaperWorld(worldName, btn), "Paper world setup").start();
									}
								})
						.method_46433(this.field_22789 / 2 - 100, this.field_22790 / 2 + 20).method_46437(200, 20)
						.method_46431();
				this.method_37063(newWorldButton);

				// Add "Load World" button below "New World" button
				class_4185 loadWorldButton = class_4185.method_46430(
								class_2561.method_43470("Load World"),
								btn -> {
									// Clear all existing buttons and text fields; the name field is drawn by hand, so hide it too
									this.method_37067();
									this.worldNameField.field_22764 = false;

									// Add "Back" button at the top
									this.method_37063(
											class_4185.method_46430(class_2561.method_43470("Back"), backBtn -> {
														class_310.method_1551().method_1507(new PaperWorldsScreen());
													})
													.method_46433(this.field_22789 / 2 - 100, 10).method_46437(200, 20)
													.method_46431()
									);

									// Populate the list of loadable Paper worlds
									populateWorldButtons();
								})
						.method_46433(this.field_22789 / 2 - 100, this.field_22790 / 2 + 50).method_46437(200, 20)
						.method_46431();
				this.method_37063(loadWorldButton);

				class_4185 backButton = class_4185.method_46430(
								class_2561.method_43470("Back to Paper Worlds"),
								btn -> {
									class_310.method_1551().method_1507(new PaperWorldsScreen());
								})
						.method_46433(this.field_22789 / 2 - 100, this.field_22790 / 2 + 80).method_46437(200, 20)
						.method_46431();

				this.method_37063(backButton);
			}

			@Override
			public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
				// Render the background
				this.method_25420(context, mouseX, mouseY, delta);

				// Render the screen title
				context.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, 40, 0xFFFFFF);

				// Render the text field
				this.worldNameField.method_25394(context, mouseX, mouseY, delta);

				// Render the buttons
				super.method_25394(context, mouseX, mouseY, delta);
			}

			@Override
			public boolean method_25404(int keyCode, int scanCode, int modifiers) {
				// Handle key press events for the text field (e.g., Backspace, Enter, etc.)
				if (super.method_25404(keyCode, scanCode, modifiers)) {
					return true;
				}

				// Pass remaining key events to the text field
				return this.worldNameField.method_25404(keyCode, scanCode, modifiers);
			}

			@Override
			public boolean method_25400(char chr, int modifiers) {
				// Handle character input for the text field
				if (this.worldNameField.method_20315()) {
					return this.worldNameField.method_25400(chr, modifiers);
				}
				return super.method_25400(chr, modifiers);
			}


			private void createNewPaperWorld(String worldName, class_4185 button) {
				class_310 client = class_310.method_1551();
				// Get the actual Minecraft folder (e.g., .minecraft in the game directory)
				File gameDir = client.field_1697;

				// Define the "papersaves" directory and the world directory paths
				Path paperSavesPath = Paths.get(gameDir.getAbsolutePath(), "papersaves");
				Path worldSavePath = Paths.get(paperSavesPath.toString(), worldName);

				// The world directory must be a folder inside the "papersaves" directory, not that directory itself
				if (!worldSavePath.normalize().startsWith(paperSavesPath.normalize())
						|| worldSavePath.normalize().equals(paperSavesPath.normalize())) {
					System.err.println("Invalid Paper World name: " + worldName);
					restoreNewWorldButton(button);
					return;
				}

				//Save the path to the server.jar file and EULA.txt file
				Path serverJarPath = Paths.get(worldSavePath.toString(), serverJarName);
				Path eulaPath = Paths.get(worldSavePath.toString(), "eula.txt");

				client.execute(() -> newWorldPlaceholder.method_48229(this.field_22789 / 2 - 100, this.field_22790 / 2 + 20));

				// Create the "papersaves" directory if it doesn't already exist
				if (!Files.exists(paperSavesPath)) {
					try {
						Files.createDirectories(paperSavesPath);
						System.out.println("Created the 'papersaves' directory at: " + paperSavesPath.toString());
					} catch (IOException e) {
						// Log the error and stop execution if directory creation fails
						System.err.println("Failed to create the 'papersaves' directory: " + e.getMessage());
						e.printStackTrace();
						restoreNewWorldButton(button);
						return; // Exit the method if the 'papersaves' directory creation fails
					}
				}

				// Check if the Paper World save directory already exists inside the "papersaves" directory
				if (!Files.exists(worldSavePath)) {
					try {
						// Create the world directory
						Files.createDirectories(worldSavePath);
						System.out.println("Created the Paper World save directory at: " + worldSavePath.toString());

						// Download the Paper server jar; without it there is no server to start
						if (!downloadPaperServer(paperServerUrl, serverJarPath)) return;

						// Create the eula.txt file with acceptance
						String eulaContent = "#By changing the setting below to TRUE you are indicating your agreement to our EULA (https://aka.ms/MinecraftEULA).\neula=true";
						Files.write(eulaPath, eulaContent.getBytes());
						System.out.println("Created eula.txt at: " + eulaPath.toString());

						// Start the Paper server inside the new directory
						launchPaperServer(worldSavePath);

					} catch (IOException e) {
						// Log the error for the world save directory creation or EULA writing
						System.err.println("Failed to create the Paper World save directory or eula.txt or launch server: " + e.getMessage());
						e.printStackTrace();
					} finally {
						restoreNewWorldButton(button);
					}


				} else {
					System.out.println("The Paper World save directory already exists at: " + worldSavePath.toString());

					// Download the Paper server jar to the existing directory
					downloadPaperServer(paperServerUrl, serverJarPath);

					try {
						// Create the eula.txt file with acceptance
						String eulaContent = "#By changing the setting below to TRUE you are indicating your agreement to our EULA (https://aka.ms/MinecraftEULA).\neula=true";
						Files.write(eulaPath, eulaContent.getBytes());
						System.out.println("Created eula.txt at: " + eulaPath.toString());
					} catch (IOException e) {
						System.err.println("Failed to create eula.txt: " + e.getMessage());
						e.printStackTrace();
					} finally {
						// Launch the server in the existing directory, if it has a server jar
						if (Files.exists(serverJarPath)) launchPaperServer(worldSavePath);
						restoreNewWorldButton(button);
					}
				}
			}

			// Puts the New World button back in place of the placeholder, on the render thread
			private void restoreNewWorldButton(class_4185 button) {
				class_310.method_1551().execute(() -> {
					isCreatingWorld = false;
					button.field_22763 = true;
					button.method_48229(this.field_22789 / 2 - 100, this.field_22790 / 2 + 20);
					newWorldPlaceholder.method_48229(9000, 9000);
				});
			}

			// Helper method to download the Paper server jar from the given URL; true once the jar is saved
			private boolean downloadPaperServer(String fileURL, Path savePath) {
				HttpURLConnection httpConn = null;
				try {
					URL url = new URL(fileURL);
					httpConn = (HttpURLConnection) url.openConnection();
					int responseCode = httpConn.getResponseCode();

					// Check if the HTTP request was successful
					if (responseCode == HttpURLConnection.HTTP_OK) {
						try (InputStream inputStream = httpConn.getInputStream()) {
							Files.copy(inputStream, savePath, StandardCopyOption.REPLACE_EXISTING);
						}
						System.out.println("Downloaded Paper server JAR to: " + savePath.toString());
						return true;
					} else {
						System.err.println("Failed to download Paper server JAR. Response Code: " + responseCode);
					}
				} catch (IOException e) {
					System.err.println("Error during Paper server JAR download: " + e.getMessage());
					e.printStackTrace();
				} finally {
					if (httpConn != null) httpConn.disconnect();
				}
				return false;
			}

			// Helper method to launch the Paper server
			private void launchPaperServer(Path serverPath) {
				// One server at a time: the shutdown hook stops only the one held in serverProcess
				if (serverProcess != null && serverProcess.isAlive()) {
					System.err.println("A Paper server is already running; quit the game to stop it.");
					return;
				}
				try {
					// Create a ProcessBuilder to execute the Java command with the server jar
					ProcessBuilder processBuilder = new ProcessBuilder("java", "-jar", serverJarName);
					processBuilder.directory(serverPath.toFile());
					processBuilder.redirectErrorStream(true);

					// Start the server process
					serverProcess = processBuilder.start();

					// Capture and forward the server's output
					InputStream serverOutput = serverProcess.getInputStream();
					new Thread(() -> {
						try {
							byte[] buffer = new byte[1024];
							int read;
							while ((read = serverOutput.read(buffer)) != -1) {
								System.out.write(buffer, 0, read);  // Forward server logs to console
							}
						} catch (IOException e) {
							System.err.println("Error reading server output: " + e.getMessage());
							e.printStackTrace();
						} finally {
							try {
								serverOutput.close();
							} catch (IOException e) {
								System.err.println("Error closing server output stream: " + e.getMessage());
								e.printStackTrace();
							}
						}
					}).start();

					System.out.println("Paper server started in directory: " + serverPath.toString());
				} catch (IOException e) {
					System.err.println("Failed to launch Paper server: " + e.getMessage());
					e.printStackTrace();
				}
			}

			private void populateWorldButtons() {
				class_310 client = class_310.method_1551();
				File gameDir = client.field_1697;
				Path paperSavesPath = Paths.get(gameDir.getAbsolutePath(), "papersaves");

				if (Files.exists(paperSavesPath)) {
					File paperSavesDir = paperSavesPath.toFile();
					File[] worldFolders = paperSavesDir.listFiles(File::isDirectory);

					if (worldFolders != null) {
						for (int i = 0; i < worldFolders.length; i++) {
							File worldFolder = worldFolders[i];
							class_4185 worldButton = class_4185.method_46430(
											class_2561.method_43470(worldFolder.getName()),
											btn -> {
												// Launch the selected Paper world
												Path worldPath = Paths.get(paperSavesPath.toString(), worldFolder.getName());
												launchPaperServer(worldPath);
											})
									.method_46433(this.field_22789 / 2 - 100, 60 + i * 25).method_46437(200, 20)
									.method_46431();
							this.method_37063(worldButton);
						}
					}
				}
			}

		}
	}
}
