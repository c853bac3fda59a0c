package com.zenvizo.dss.utilfirma;

import java.lang.reflect.Field;
import java.security.KeyStore;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Almacén de Windows (SunMSCAPI). Solo se usa en Windows.
 *
 */
public class MSKeystore {

    /**
     * El almacén Windows-ROOT puede guardar varios certificados con el mismo alias y al listarlos
     * solo se ve uno: por reflexión sobre las entradas del KeyStoreSpi se da a cada uno un alias
     * propio ("alias (2)", ...). Si Java no deja el acceso (sin --add-opens) o las entradas ya están
     * en un mapa por alias único (Java 11 y posteriores), se deja como está.
     */
    public static void fixAliases(KeyStore keyStore) throws Exception {
        Field campo = KeyStore.class.getDeclaredField("keyStoreSpi");
        if (!campo.trySetAccessible()) {
            return;
        }
        Object spi = campo.get(keyStore);
        campo = spi.getClass().getSuperclass().getDeclaredField("entries");
        if (!campo.trySetAccessible() || !(campo.get(spi) instanceof Collection)) {
            return;
        }
        Set<String> usados = new HashSet<String>();
        for (Object entrada : (Collection<?>) campo.get(spi)) {
            Field fAlias = entrada.getClass().getDeclaredField("alias");
            fAlias.setAccessible(true);
            String alias = (String) fAlias.get(entrada);
            String nuevo = alias;
            for (int n = 2; !usados.add(nuevo); n++) {
                nuevo = alias + " (" + n + ")";
            }
            fAlias.set(entrada, nuevo);
        }
    }
}
