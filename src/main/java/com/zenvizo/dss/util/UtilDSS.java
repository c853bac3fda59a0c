/*
 * Helpers that load trust anchors for signature validation. They read files and classpath
 * resources into memory, fill a CommonTrustedCertificateSource from zip archives of .cer/.crt
 * entries, build DSS TLValidationJob instances that refresh trusted lists online or from a file
 * cache, and save a trusted-list source back to a zip. The online and cache loaders share one
 * cache directory, so an earlier online refresh is what gives the cache-only refresh something to
 * read. Zip files on disk go through a java.util.zip ZipFile, and classpath resources go through a
 * Commons Compress stream. Signature policies are looked up by a short id.
 */
package com.zenvizo.dss.util;

import com.zenvizo.dss.utilfirma.CertsConfianza;
import com.zenvizo.dss.xades.util.PoliticaFirmaAGE19;


import eu.europa.esig.dss.model.Policy;
import eu.europa.esig.dss.model.tsl.TLValidationJobSummary;
import eu.europa.esig.dss.model.x509.CertificateToken;
import eu.europa.esig.dss.service.http.commons.CommonsDataLoader;
import eu.europa.esig.dss.service.http.commons.FileCacheDataLoader;
import eu.europa.esig.dss.spi.client.http.IgnoreDataLoader;
import eu.europa.esig.dss.spi.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.spi.x509.CommonTrustedCertificateSource;
import eu.europa.esig.dss.tsl.cache.CacheCleaner;
import eu.europa.esig.dss.tsl.job.TLValidationJob;
import eu.europa.esig.dss.tsl.source.LOTLSource;
import eu.europa.esig.dss.tsl.source.TLSource;
import eu.europa.esig.dss.tsl.sync.ExpirationAndSignatureCheckStrategy;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;

public class UtilDSS {

	/**
	 * Función auxiliar que copia streams.
	 * 
	 * @param in
	 * @param out
	 * @throws Exception
	 */
	public static void copiarStreams(InputStream in, OutputStream out) throws Exception {
	    // Reads in 1 KB chunks until read returns -1. Neither stream is closed here, so callers
	    // own both and must close them.
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > -1) {
	    	out.write(buf, 0, len);
	    }
	}

	/**
	 * Carga un archivo en un array de bytes en memoria
	 * @param archivo
	 * @return
	 * @throws Exception
	 */
	public static byte[] cargarArchivo(String archivo) throws Exception {
		// The file is read whole into memory. The input stream is closed even if copying fails,
		// while the in-memory output needs no closing.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		FileInputStream fis = new FileInputStream(archivo);
		try {
			UtilDSS.copiarStreams(fis, baos);
		}finally {
			fis.close();
		}
		return baos.toByteArray();
	}	
	
	/**
	 * Función que carga el recurso indicado desde el classloader y lo devuelve como un ByteArrayInputStream
	 * 
	 * @param ruta
	 * @return 
	 * @throws Exception
	 */
	public ByteArrayInputStream getRecursoJar(String ruta) throws Exception {
		try {
			// Uses the loader of this instance's runtime class. ClassLoader resource names are
			// absolute and take no leading slash.
			ClassLoader cl = getClass().getClassLoader();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			InputStream is = cl.getResourceAsStream(ruta);
			// The catch below also catches this, so the caller sees both messages, e.g. "Error en
			// la carga de recurso: x. Recurso no encontrado: x".
			if(is==null) throw new Exception("Recurso no encontrado: "+ruta);
			try {
				UtilDSS.copiarStreams(is, baos);
			} finally {
				is.close();
			}

			// Because the whole resource is copied to memory, the caller can use the returned
			// stream after the resource stream has been closed.
			return new ByteArrayInputStream(baos.toByteArray());
			
		} catch (Exception e) {
			throw new Exception("Error en la carga de recurso: "+ruta+". "+e.getMessage());
		}
	}
	
	/**
	 * Función que inserta en el repositorio de certificados de confianza los certificados encontrados en el zip indicado
	 * 
	 * @param ruta
	 * @param certsConfianza
	 * @throws Exception
	 */
	public void cargaCertConfianzaRecursoZip(String ruta, CommonTrustedCertificateSource certsConfianza) throws Exception {
		try {
			// The resource is buffered fully before unzipping. Any failure is rewrapped with the
			// resource path, and only the message is carried over, not the cause.
			this.cargaCertConfianzaZip(getRecursoJar(ruta), certsConfianza);
		} catch (Exception e) {
			throw new Exception("Error en la carga de certificados de confianza desde recurso: "+ruta+". "+e.getMessage());
		}
	}
	
	/**
	 * Variante que lee el zip del recurso directamente como stream, sin cargarlo antes en memoria.
	 * 
	 * @param ruta
	 * @param certsConfianza
	 * @throws Exception
	 */
	public void cargaCertConfianzaRecursoZip_old(String ruta, CommonTrustedCertificateSource certsConfianza) throws Exception {
		try {
			ClassLoader cl = getClass().getClassLoader();
			// Streams the resource straight into the zip reader instead of buffering it first.
			InputStream is = cl.getResourceAsStream(ruta);
			if(is==null) throw new Exception("Recurso no encontrado: "+ruta);
			try {
				cargaCertConfianzaZip(is, certsConfianza);
			} finally {
				is.close();
			}
		} catch (Exception e) {
			throw new Exception("Error en la carga de certificados de confianza desde recurso: "+ruta+". "+e.getMessage());
		}
	}

	/**
	 * Inserta en el repositorio de certificados de confianza los certificados del archivo zip indicado.
	 * 
	 * @param ruta
	 * @param certsConfianza
	 * @throws Exception
	 */
	public void cargaCertConfianzaArchivoZip(String ruta, CommonTrustedCertificateSource certsConfianza) throws Exception {
		try {
			// Errors are rewrapped with the file path, and messages nest, e.g. "desde archivo: p.
			// Error en la carga de certificados de confianza: Error cargando certificado de
			// confianza: a.txt. Error en extensión ...".
			cargaCertConfianzaZipFile(ruta, certsConfianza);
		} catch (Exception e) {
			throw new Exception("Error en la carga de certificados de confianza desde archivo: "+ruta+". "+e.getMessage());
		}
	}	    
	
	/**
	 * Reads a zip on disk through ZipFile, which can open each entry independently. Every
	 * non-directory entry must end in .cer or .crt, and the first entry that fails aborts the
	 * whole load, though certificates already added stay in the source.
	 */
	private void cargaCertConfianzaZipFile(String fZip, CommonTrustedCertificateSource certsConfianza) throws Exception {
		try {
			
			ZipFile zFile = null;
			try {
				// OPEN_READ opens the archive read-only. Once the archive exists, the finally
				// below closes it on every path.
				zFile = new ZipFile(new File(fZip), ZipFile.OPEN_READ);
			    Enumeration zEnum = zFile.entries();
			    while (zEnum.hasMoreElements()) {
			        ZipEntry ze = (ZipEntry) zEnum.nextElement();
		    		String nombreAr = ze.getName();
	        		try {
	        			if(!ze.isDirectory()) {
	        				// Lower-casing first means "A.CER" passes too. Any other name, such as
	        				// "readme.txt", fails the load instead of being skipped.
	        				if ((!nombreAr.toLowerCase().endsWith(".cer")) && (!nombreAr.toLowerCase().endsWith(".crt"))) {
	        					throw new Exception("Error en extensi\u00f3n de certificado incorrecta: "+nombreAr);
	        				}
	        				
	        				// Each entry gets its own stream, closed right after parsing so open
	        				// streams do not pile up across entries.
	        				InputStream content = zFile.getInputStream(ze);
	        				try {
		        				X509Certificate xct = CertsConfianza.obCertArchivo(content);
		        				CertificateToken ct = new CertificateToken(xct);
			        			certsConfianza.addCertificate(ct);
	        				} finally {
	        					content.close();
	        				}
		        		}
					} catch (Exception e) {
						throw new Exception("Error cargando certificado de confianza: "+nombreAr+". "+e.getMessage());
					}
		        }
			} finally {
				if (zFile!=null)
					zFile.close();
			}
		} catch (Exception e) {
			throw new Exception("Error en la carga de certificados de confianza: "+e.getMessage());
		}
	}
	
	
	/**
	 * Reads a zip from a forward-only stream. The Commons Compress reader is positioned at the
	 * current entry's data, so the certificate parser reads straight from it and sees end of
	 * stream where the entry ends. The extension rule and the abort on the first failure match the
	 * file variant.
	 */
	private void cargaCertConfianzaZip(InputStream is, CommonTrustedCertificateSource certsConfianza) throws Exception {
		try {
			ZipArchiveInputStream zis = null;
			try {
				zis = new ZipArchiveInputStream(is);
				ZipArchiveEntry ze = zis.getNextEntry();
				while (ze!=null) {
					String nombreAr = ze.getName();
					try {
						if(!ze.isDirectory()) {
							if ((!nombreAr.toLowerCase().endsWith(".cer")) && (!nombreAr.toLowerCase().endsWith(".crt"))) {
								throw new Exception("Error en extensi\u00f3n de certificado incorrecta: "+nombreAr);
							}
			    			// The reader itself is passed, with no per-entry stream to close. The
			    			// next getNextZipEntry call skips whatever part of this entry was left
			    			// unread.
			    			X509Certificate xct = CertsConfianza.obCertArchivo(zis);
			    			CertificateToken ct = new CertificateToken(xct);
			    			certsConfianza.addCertificate(ct);
			    			
			    		}
					} catch (Exception e) {
						throw new Exception("Error cargando certificado de confianza: "+nombreAr+". "+e.getMessage());
					}
					ze = zis.getNextZipEntry();
				}
			} finally {
				// Closing the zip reader also closes the stream that was passed in.
				if (zis!=null)
					zis.close();
			}
		} catch (Exception e) {
			throw new Exception("Error en la carga de certificados de confianza: "+e.getMessage());
		}
	}
	
	
	private void cargaCertConfianzaZip_old(InputStream is, CommonTrustedCertificateSource certsConfianza) throws Exception {
		try {
			ClassLoader cl = getClass().getClassLoader();
			
			ZipInputStream zis = null;
			try {
				// Same flow as the Commons Compress variant, but using java.util.zip
				// ZipInputStream over the given stream.
				zis = new ZipInputStream(is);
				ZipEntry ze = zis.getNextEntry();
				while (ze!=null) {
					String nombreAr = ze.getName();
					try {
						if(!ze.isDirectory()) {
							if ((!nombreAr.toLowerCase().endsWith(".cer")) && (!nombreAr.toLowerCase().endsWith(".crt"))) {
								throw new Exception("Error en extensi\u00f3n de certificado incorrecta: "+nombreAr);
							}
			    			X509Certificate xct = CertsConfianza.obCertArchivo(zis);
			    			CertificateToken ct = new CertificateToken(xct);
			    			certsConfianza.addCertificate(ct);
			    			
			    		}
					} catch (Exception e) {
						throw new Exception("Error cargando certificado de confianza: "+nombreAr+". "+e.getMessage());
					}
					// getNextEntry closes the current entry before moving to the next one, and
					// returns null after the last entry, which ends the loop.
					ze = zis.getNextEntry();
				}
				zis.closeEntry();
			} finally {
				if (zis!=null)
					zis.close();
			}
		} catch (Exception e) {
			throw new Exception("Error en la carga de certificados de confianza: "+e.getMessage());
		}
	}
	
	
	
	/**
	 * Devuelve el TLValidationJob para la TRL de la UE
	 * 
	 * @return
	 * @throws Exception
	 */
	private TLValidationJob getTLValJobEU(ExecutorService exec, TrustedListsCertificateSource certificateSource, String rutaCache) throws Exception {
		// The job reads this URL as a list of trusted lists. That list is fetched first, and the
		// trusted lists it points to are loaded from it.
		String urlLista = "https://ec.europa.eu/tools/lotl/eu-lotl.xml";
		
		TLValidationJob job = new TLValidationJob();

		// The offline loader never goes to the network and treats cached files as never expiring,
		// so an offline refresh uses only what is already in rutaCache.
		FileCacheDataLoader offlineFileLoader = new FileCacheDataLoader();
		offlineFileLoader.setCacheExpirationTime(Long.MAX_VALUE);
		offlineFileLoader.setDataLoader(new IgnoreDataLoader());
		offlineFileLoader.setFileCacheDirectory(new File(rutaCache));
		job.setOfflineDataLoader(offlineFileLoader);

		FileCacheDataLoader onlineFileLoader = new FileCacheDataLoader();
		// An expiration of 0 makes every online refresh download again. Both loaders share the
		// directory, so downloads made here become the offline cache.
		onlineFileLoader.setCacheExpirationTime(0);
		onlineFileLoader.setDataLoader(new CommonsDataLoader());
		onlineFileLoader.setFileCacheDirectory(new File(rutaCache));
		job.setOnlineDataLoader(onlineFileLoader);
		
		job.setTrustedListCertificateSource(certificateSource);
		// ExpirationAndSignatureCheckStrategy loads into certificateSource only the certificates of
		// lists that are not expired and whose signature, where it was checked, is valid.
		job.setSynchronizationStrategy(new ExpirationAndSignatureCheckStrategy());

		// The cleaner works through the offline loader, so the entries it drops are removed both
		// from memory and from the shared cache directory.
		CacheCleaner cacheCleaner = new CacheCleaner();
		cacheCleaner.setCleanMemory(true);
		cacheCleaner.setCleanFileSystem(true);
		cacheCleaner.setDSSFileLoader(offlineFileLoader);
		job.setCacheCleaner(cacheCleaner);

		LOTLSource lotlSource = new LOTLSource();
		lotlSource.setUrl(urlLista);
		job.setListOfTrustedListSources(lotlSource);
		
		// The caller supplies the executor and is responsible for shutting it down.
		job.setExecutorService(exec);

		return job;
	}
	
	/**
	 * Devuelve el TLValidationJob para la lista de confianza española
	 * 
	 * @param exec
	 * @return
	 * @throws Exception
	 */
	private TLValidationJob getTLValJobES(ExecutorService exec, TrustedListsCertificateSource certificateSource, String rutaCache) throws Exception {
		// A single trusted list is configured directly, with no list of lists, so only the TL
		// count in the summary reflects the download.
		String urlListaES = "https://sedediatid.mineco.gob.es/Prestadores/TSL/TSL.xml";
		
		TLValidationJob job = new TLValidationJob();

		FileCacheDataLoader offlineFileLoader = new FileCacheDataLoader();
		offlineFileLoader.setCacheExpirationTime(Long.MAX_VALUE);
		offlineFileLoader.setDataLoader(new IgnoreDataLoader());
		offlineFileLoader.setFileCacheDirectory(new File(rutaCache));
		job.setOfflineDataLoader(offlineFileLoader);

		FileCacheDataLoader onlineFileLoader = new FileCacheDataLoader();
		onlineFileLoader.setCacheExpirationTime(0);
		onlineFileLoader.setDataLoader(new CommonsDataLoader());
		onlineFileLoader.setFileCacheDirectory(new File(rutaCache));
		job.setOnlineDataLoader(onlineFileLoader);
		
		
		job.setTrustedListCertificateSource(certificateSource);
		job.setSynchronizationStrategy(new ExpirationAndSignatureCheckStrategy());

		CacheCleaner cacheCleaner = new CacheCleaner();
		cacheCleaner.setCleanMemory(true);
		cacheCleaner.setCleanFileSystem(true);
		cacheCleaner.setDSSFileLoader(offlineFileLoader);
		job.setCacheCleaner(cacheCleaner);

		TLSource esSource = new TLSource();
		esSource.setUrl(urlListaES);
		job.setTrustedListSources(esSource);
		
		job.setExecutorService(exec);

		return job;
	}
	
	
	/**
	 * Carga las listas de confianza de la UE online.
	 * 
	 * @param rutaCache
	 * @return
	 * @throws Exception
	 */
	public TrustedListsCertificateSource obConfianzasEuropeasOnline(String rutaCache) throws Exception {
		// A new single-thread executor and a new source are created on each call, so each call
		// downloads again and returns an independent source.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			TrustedListsCertificateSource certificateSource = new TrustedListsCertificateSource();
			TLValidationJob job = getTLValJobEU(exec, certificateSource, rutaCache);
		
			// Downloads into the cache directory and loads into certificateSource the certificates
			// of the lists that pass the synchronization strategy.
			job.onlineRefresh();
			
			exec.shutdown();
			// After shutdown, waits up to 60 seconds for tasks still running before the summary is
			// read.
			exec.awaitTermination(60, TimeUnit.SECONDS);
			
			TLValidationJobSummary summary = job.getSummary();
			int numLotl = summary.getNumberOfProcessedLOTLs();
			
			int numTL = summary.getNumberOfProcessedTLs();
			// Zero processed trusted lists counts as failure. The catch below wraps this exception
			// too, giving "Error cargando listas de confianza de la UE online: No se han podido
			// descargar ...".
			if (numTL<=0)
				throw new Exception("No se han podido descargar las listas de confianza.");
			
			return certificateSource;
			
		} catch (Exception e) {
			// The executor is also shut down on failure so its thread does not stay alive. The
			// cause is kept in the rethrown exception.
			exec.shutdown();
			throw new Exception("Error cargando listas de confianza de la UE online: "+e.getMessage(), e);
		}
	}
	
	/**
	 * Carga la lista de confianza española online.
	 * 
	 * @param rutaCache
	 * @return
	 * @throws Exception
	 */
	public TrustedListsCertificateSource obConfianzasEspanolasOnline(String rutaCache) throws Exception {
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			TrustedListsCertificateSource certificateSource = new TrustedListsCertificateSource();
			TLValidationJob job = getTLValJobES(exec, certificateSource, rutaCache);
		
			job.onlineRefresh();
			
			exec.shutdown();
			exec.awaitTermination(60, TimeUnit.SECONDS);
			
			TLValidationJobSummary summary = job.getSummary();
			int numLotl = summary.getNumberOfProcessedLOTLs();
			
			int numTL = summary.getNumberOfProcessedTLs();
			// For this single-list job, the TL count shows whether the download worked. Zero leads
			// to the same wrapped failure as the EU loader.
			if (numTL<=0)
				throw new Exception("No se han podido descargar las listas de confianza.");
			
			return certificateSource;
			
		} catch (Exception e) {
			exec.shutdown();
			throw new Exception("Error cargando listas de confianza de ES online: "+e.getMessage(), e);
		}
	}

	/**
	 * Obtenemos los certificados de confianza europeos a partir de la caché de la aplicación.
	 *   
	 * @param rutaCache
	 * @param certificateSource
	 * @throws Exception
	 */
	public void obConfianzasEuropeasCache(String rutaCache, TrustedListsCertificateSource certificateSource) throws Exception {
		// Fills the caller's source instead of returning a new one. Unlike the online loaders, no
		// processed-list count is checked here.
		ExecutorService exec = Executors.newSingleThreadExecutor();
		try {
			TLValidationJob job = getTLValJobEU(exec, certificateSource, rutaCache);
			
			// Reads only the files that an earlier online refresh left in rutaCache.
			job.offlineRefresh();
			
			exec.shutdown();			
	
		} catch (Exception e) {
			exec.shutdown();
			throw new Exception("Error cargando listas de confianza de la UE cache: "+e.getMessage(), e);
		}
	}
	
	/**
	 * Función que guarda los certificados de confianza en el archivo zip indicado
	 * 
	 * @param ruta
	 * @param certsConfianza
	 * @throws Exception
	 */
	public static void guardaCertConfianzaArchivoZip(String ruta, TrustedListsCertificateSource certsConfianza) throws Exception {
		try {
			// The output file is created, or overwritten if it already exists.
			FileOutputStream fos = new FileOutputStream(ruta);
			try {
				ZipOutputStream zos = new ZipOutputStream(fos);
				try {
					List<CertificateToken> certs = certsConfianza.getCertificates();
					
					for (int indice = 0; indice < certs.size(); indice++) {
						// Entries are named tl_0.cer, tl_1.cer, ... in list order. The .cer suffix
						// passes the extension check of this class's zip loaders.
						ZipEntry e = new ZipEntry("tl_"+indice+".cer");
						zos.putNextEntry(e);
						try {
							// getEncoded gives the certificate's DER bytes. The entry is closed
							// even if the write fails.
							zos.write(certs.get(indice).getEncoded());
						} finally {
							zos.closeEntry();
						}
					}
					
				} finally {
					// Closing the zip stream writes the archive's central directory. It also
					// closes fos, so the later close has no further effect.
					zos.close();
				}
			} finally {
				fos.close();
			}
		} catch (Exception e) {
			throw new Exception("Error guardando certificados de confianza: "+ruta+". "+e.getMessage());
		}
	}
	
	
	/**
	 * Devuelve la política de firma XAdES con el id de política indicado.
	 * 
	 * @param idPolitica
	 * @return
	 * @throws Exception
	 */
	public static Policy getPoliticaDSSXades(String idPolitica) throws Exception {
		// Only "age19" is recognised. Any other id, including null, returns null, so callers must
		// handle a missing policy.
		if ("age19".equals(idPolitica))
			return PoliticaFirmaAGE19.getPoliticaDSSXades();
		else
			return null;
	}
	
	/**
	 * Devuelve la política de firma PAdES con el id de política indicado.
	 * 
	 * @param idPolitica
	 * @return
	 * @throws Exception
	 */
	public static Policy getPoliticaDSSPades(String idPolitica) throws Exception {
		// Uses the same id rule as the XAdES lookup and returns the PAdES policy from
		// PoliticaFirmaAGE19.
		if ("age19".equals(idPolitica))
			return PoliticaFirmaAGE19.getPoliticaDSSPades();
		else
			return null;
	}
	
}
