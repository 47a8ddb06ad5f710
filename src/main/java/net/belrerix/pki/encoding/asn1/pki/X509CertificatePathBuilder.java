/*
 * Finds certificate chains from trust anchors down to a target certificate by breadth-first
 * search. Roots and CA certificates are registered first, with duplicates dropped by comparing DER
 * bytes. When asked, more CA certificates are fetched from URLs in the certificates over HTTP or
 * LDAP before the search. build puts each root in the queue as a one-element path. Each path taken
 * from the queue is extended by every CA certificate whose issuer name equals the subject of the
 * path's last certificate. A path ends when the target's issuer matches, and the search stops
 * after maxPathCount paths.
 */
package net.belrerix.pki.encoding.asn1.pki;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Queue;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import net.belrerix.pki.PkiException;
import net.belrerix.pki.encoding.asn1.pki.cms.CertificateSet;
import net.belrerix.pki.encoding.asn1.pki.cms.SignedData;

/**
 * 证书路径创建器。 此类的思想是从信任锚点出发，向上获取证书直到到达目标证书。
 *
 */
public class X509CertificatePathBuilder {

  /**
   * Number of paths after which build returns early; the default of 1 gives only the shortest
   * chain found first.
   */
  private int maxPathCount;
  private ArrayList<X509Certificate> rootCertList;
  private ArrayList<X509Certificate> caCertList;
  private IHttp http;

  /**
   * 请求构造.
   */
  public X509CertificatePathBuilder() {
    maxPathCount = 1;
    rootCertList = new ArrayList<X509Certificate>();
    caCertList = new ArrayList<X509Certificate>();
    http = new SimpleHttp();
  }

  /**
   * 设置构建证书路径的最大个数,默认为1.
   * 
   * @param maxPathCount 最大个数
   */
  public void setMaxPathCount(int maxPathCount) {
    // Zero and negative values are ignored and keep the previous limit.
    if (maxPathCount > 0) {
      this.maxPathCount = maxPathCount;
    }
  }

  /**
   * 添加信任锚点.
   * 
   * @param rootCert 根证书
   */
  public void addRootCert(X509Certificate rootCert) {
    if (rootCert != null) {
      addCertInList(rootCertList, rootCert);
    }
  }

  /**
   * Skips a certificate whose DER bytes equal one already listed, using a linear scan that encodes
   * each listed certificate.
   */
  private void addCertInList(ArrayList<X509Certificate> list, X509Certificate cert) {
    byte[] encode1 = cert.derEncode();
    int count = list.size();
    for (int i = 0; i < count; i++) {
      byte[] encode2 = list.get(i).derEncode();
      if (Arrays.equals(encode1, encode2)) {
        return;
      }
    }
    list.add(cert);
  }

  /**
   * 添加由根证书颁发的证书,并且是用来颁发证书的证书.
   * 
   * @param caCert 一个ca证书
   * @throws PkiException pki异常
   */
  public void addCACert(X509Certificate caCert) throws PkiException {
    if (caCert != null) {
      Extensions exts = caCert.getExtensions();
      if (exts == null) {
        throw new PkiException("no extension");
      }
      Extension ext = exts.get("2.5.29.19");
      if (ext == null) {
        throw new PkiException("no basic constaraint extension");
      }
      BasicConstraintsExtension bc = (BasicConstraintsExtension) ext.getExtensionObject();
      if (!bc.isCA()) {
        throw new PkiException("not ca cert");
      }
      addCertInList(caCertList, caCert);
    }
  }

  // ca证书可能在aia属性中给的
  private void addCACertOnline(X509Certificate cert, int maxCount) {
    // maxCount is a budget: each added certificate lowers it by one, and the lower value is passed
    // into the recursion on that certificate. The local decrement also leaves less for later URLs
    // in the same loop; e.g. starting at 16, the first fetched CA recurses with 15.
    if (maxCount <= 0) {
      return;
    }
    String[] urls;
    try {
      // A certificate whose URL list cannot be read adds nothing and ends quietly.
      urls = cert.getCACertUrl();
    } catch (PkiException e) {
      return;
    }
    int count = urls.length;
    for (int i = 0; i < count; i++) {
      String url = urls[i];
      if (SimpleHttp.isHttp(url)) {
        try {
          byte[] data = http.getData(url);
          try {
            // The data is tried first as one certificate; if decoding fails or addCACert rejects
            // it, it is tried as a CMS SignedData holding a set of certificates.
            X509Certificate caCert = new X509Certificate(data);
            addCACert(caCert);
            maxCount--;
            addCACertOnline(caCert, maxCount);
          } catch (PkiException e1) {
            try {
              SignedData signedData = new SignedData(data);
              CertificateSet certs = signedData.getCertificates();
              int certCount = certs.size();
              for (int j = 0; j < certCount; j++) {
                X509Certificate caCert = certs.get(j).getX509PublicKeyCert();
                if (caCert != null) {
                  try {
                    addCACert(caCert);
                  } catch (PkiException e2) {
                    // Non-CA certificates in the set are skipped without using up the budget.
                    continue;
                  }
                  maxCount--;
                  addCACertOnline(caCert, maxCount);
                }
              }
            } catch (PkiException e) {
              continue;
            }
          }
        } catch (IOException | PkiException e) {
          // Fetch or decode failures skip this URL and go on to the next one.
          continue;
        }
      } else if (isLdap(url)) {
        // LDAP entries can hold several values, and each is tried as a certificate and then as a
        // certificate pair.
        ArrayList<byte[]> list = getDataFromLDAP(url);
        if (list != null) {
          int certCount = list.size();
          for (int j = 0; j < certCount; j++) {
            byte[] data = list.get(j);
            // 可能是一个证书,也可能是一个证书对
            try {
              X509Certificate caCert = new X509Certificate(data);
              addCACert(caCert);
              maxCount--;
              addCACertOnline(caCert, maxCount);
            } catch (PkiException e5) {
              try {
                CertificatePair certPair = CertificatePair.decode(data);
                // From a pair, only the certificate issued to this CA is taken.
                X509Certificate caCert = certPair.getIssuedToThisCA();
                addCACert(caCert);
                maxCount--;
                addCACertOnline(caCert, maxCount);
              } catch (PkiException e) {
                continue;
              }
            }
          }
        }
      }
    }
  }

  /**
   * Searches the URL as a name, following referrals, and gathers every binary attribute value of
   * every result. Any exception gives null instead of a partial list.
   */
  static ArrayList<byte[]> getDataFromLDAP(String ldapurl) {
    try {
      Hashtable<String, String> env = new Hashtable<String, String>();
      env.put(Context.REFERRAL, "follow");
      DirContext ctx = new InitialDirContext(env);
      NamingEnumeration<SearchResult> e = ctx.search(ldapurl, (String) null, (SearchControls) null);
      ArrayList<byte[]> list = new ArrayList<byte[]>();
      while (e.hasMore()) {
        SearchResult result = e.next();
        Attributes attrs = result.getAttributes();
        NamingEnumeration<? extends Attribute> e2 = attrs.getAll();
        while (e2.hasMore()) {
          Attribute attr = e2.next();
          for (int k = 0; k < attr.size(); k++) {
            Object o = attr.get(k);
            if (o instanceof byte[]) {
              list.add((byte[]) o);
            }
          }
        }
      }
      return list;
    } catch (Exception e) {
      return null;
    }
  }

  static boolean isLdap(String url) {
    String head = url.substring(0, 7);
    if (head.equalsIgnoreCase("ldap://")) {
      return true;
    } else {
      head = url.substring(0, 8);
      if (head.equalsIgnoreCase("ldaps://")) {
        return true;
      } else {
        return false;
      }
    }
  }

  /**
   * 构建从根证书到实体证书的路径.
   * 
   * @param cert 实体证书
   * @return 证书路径,利用广度遍历构建方法,所以有多条路径的可能.
   * @throws PkiException 非法数据异常
   */
  public ArrayList<X509Certificate[]> build(X509Certificate cert) throws PkiException {
    // Uses only certificates already registered; nothing is fetched online.
    return build(false, cert);
  }

  /**
   * 构建从根证书到实体证书的路径.
   * 
   * @param onlineGetCACert 是否在线获取ca证书,默认false,如果此项为true,那么本方法会很耗时.
   * @param cert 实体证书
   * @return 证书路径,利用广度遍历构建方法,所以有多条路径的可能.
   * @throws PkiException 非法数据异常
   */
  public ArrayList<X509Certificate[]> build(boolean onlineGetCACert, X509Certificate cert)
      throws PkiException {
    // Without a trust anchor no path can start, so build throws instead of returning an empty
    // list.
    int rootCertCount = rootCertList.size();
    if (rootCertCount == 0) {
      throw new PkiException("no root cert");
    }
    if (onlineGetCACert) {
      // The count is taken before fetching, so the loop covers only the CA certificates registered
      // beforehand, not the ones appended while it runs.
      int caCertCount = caCertList.size();
      addCACertOnline(cert, 16);
      for (int i = 0; i < caCertCount; i++) {
        addCACertOnline(caCertList.get(i), 16);
      }
    }
    ArrayList<X509Certificate[]> certPaths = new ArrayList<X509Certificate[]>();
    Queue<ArrayList<X509Certificate>> queue = new LinkedList<ArrayList<X509Certificate>>();
    int certPathCount = 0;
    for (int i = 0; i < rootCertCount; i++) {
      X509Certificate rootCert = rootCertList.get(i);
      // A target that is itself a root yields a one-element path and never enters the queue.
      if (Arrays.equals(rootCert.derEncode(), cert.derEncode())) {
        // 找到结束
        certPaths.add(new X509Certificate[] {rootCert});
        certPathCount++;
        if (certPathCount == maxPathCount) {
          return certPaths;
        }
      } else {
        ArrayList<X509Certificate> list = new ArrayList<X509Certificate>();
        list.add(rootCert);
        queue.add(list);
      }
    }
    // Taken again after the online step so fetched CA certificates take part in the search.
    int caCertCount = caCertList.size();
    while (!queue.isEmpty()) {
      ArrayList<X509Certificate> list = queue.remove();
      if (isCertPath(list, cert)) {
        certPaths.add(newCertPath(list, cert));
        certPathCount++;
        if (certPathCount == maxPathCount) {
          return certPaths;
        }
      }
      // A CA already in the path is rejected by isCertPath, which stops loops between
      // cross-certified CAs.
      for (int i = 0; i < caCertCount; i++) {
        X509Certificate caCert = caCertList.get(i);
        if (isCertPath(list, caCert)) {
          queue.add(newCertPathList(list, caCert));
        }
      }
    }
    return certPaths;
  }

  /**
   * A certificate already in the path never links. Otherwise the DER encoding of its issuer name
   * must equal that of the last certificate's subject name; a certificate whose names cannot be
   * read counts as not linking.
   */
  private boolean isCertPath(ArrayList<X509Certificate> list, X509Certificate cert) {
    for (int i = 0; i < list.size(); i++) {
      if (Arrays.equals(list.get(i).derEncode(), cert.derEncode())) {
        return false;
      }
    }
    try {
      byte[] subjectName = list.get(list.size() - 1).getSubject().getASN1Object().encode();
      if (Arrays.equals(cert.getIssuer().getASN1Object().encode(), subjectName)) {
        return true;
      } else {
        return false;
      }
    } catch (PkiException e) {
      // 证书有问题
      return false;
    }
  }

  /**
   * Copies the path root-first with the target appended last.
   */
  private X509Certificate[] newCertPath(ArrayList<X509Certificate> list, X509Certificate cert) {
    int count = list.size();
    X509Certificate[] certs = new X509Certificate[count + 1];
    for (int i = 0; i < count; i++) {
      certs[i] = list.get(i);
    }
    certs[count] = cert;
    return certs;
  }

  /**
   * A fresh list for each extension keeps sibling branches in the queue from sharing and changing
   * one list.
   */
  private ArrayList<X509Certificate> newCertPathList(
      ArrayList<X509Certificate> list,
      X509Certificate cert) {
    ArrayList<X509Certificate> newList = new ArrayList<X509Certificate>();
    for (int i = 0; i < list.size(); i++) {
      newList.add(list.get(i));
    }
    newList.add(cert);
    return newList;
  }

  /**
   * 添加一个自定义http请求实现.
   * 
   * @param http http实现接口
   */
  public void setHttpImplement(IHttp http) {
    // Replaces the HTTP client used for later online CA fetches.
    this.http = http;
  }
}
