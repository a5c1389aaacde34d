package app.api;

import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Обёртка над [HostnameVerifier], которая сверяет сертификат с хостом из заданного адреса,
 * а не с именем, пришедшим при соединении.
 */
public final class UrlHostnameVerifier implements HostnameVerifier {

    /**
     * При любом значении mode проверка одинакова: обе ветки сверяют сертификат с хостом apiBase.
     */
    public final int mode;
    public final HostnameVerifier delegate;
    public final URL apiBase;

    /**
     * Проверяет сертификат по хосту из адреса делегатом [delegate].
     *
     * @param delegate Настроенный [HostnameVerifier], который делает проверку.[in].
     * @param apiBase Адрес, по хосту которого идёт проверка сертификата.[in].
     * @param mode Режим проверки.[in].
     */
    public UrlHostnameVerifier(HostnameVerifier delegate, URL apiBase, int mode) {
        this.mode = mode;
        this.delegate = delegate;
        this.apiBase = apiBase;
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        switch (mode) {
            case 0: {
                // Аргумент hostname не используется, поэтому при соединении с другим именем
                // сертификат всё равно проверяется для хоста из apiBase.
                String apiHost = apiBase.getHost();
                return delegate.verify(apiHost, session);
            }
            default: {
                String apiHost = apiBase.getHost();
                return delegate.verify(apiHost, session);
            }
        }
    }
}
