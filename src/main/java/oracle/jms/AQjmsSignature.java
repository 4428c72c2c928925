package oracle.jms;

import java.sql.Connection;
import java.sql.SQLException;

import oracle.sql.Datum;
import oracle.sql.ORAData;
import oracle.sql.ORADataFactory;
import oracle.sql.STRUCT;

/**
 * The signature of a message (SYS.AQ$_SIG_PROP): the signature bytes, the canonicalization,
 * digest and signing algorithms, the signer's certificate and the signer's name. It is bound as
 * it is to the enqueue and dequeue calls and read back from the dequeue; one shared instance acts
 * as the factory.
 */
public class AQjmsSignature implements ORAData, ORADataFactory
{
  public static final String _SQL_NAME = "SYS.AQ$_SIG_PROP";
  public static final int _SQL_TYPECODE = 2002;

  /**
   * Shared instance returned by getFactory; create never reads its fields.
   */
  static final AQjmsSignature _AQjmsSignatureFactory = new AQjmsSignature();

  byte[] signature;
  String can_algo;
  String digest_algo;
  String sign_algo;
  String certificate;
  String signer;

  public static ORADataFactory getFactory()
  {
    return _AQjmsSignatureFactory;
  }

  public AQjmsSignature()
  {
  }

  public AQjmsSignature(byte[] signature, String can_algo, String digest_algo,
                        String sign_algo, String certificate, String signer)
  {
    // The byte array is stored as given, not copied; later changes by the caller reach this
    // signature.
    this.signature = signature;
    this.can_algo = can_algo;
    this.digest_algo = digest_algo;
    this.sign_algo = sign_algo;
    this.certificate = certificate;
    this.signer = signer;
  }

  /* ORAData interface: the attributes in the order of SYS.AQ$_SIG_PROP */
  public Datum toDatum(Connection c) throws SQLException
  {
    // The attribute order must match SYS.AQ$_SIG_PROP: signature, the three algorithms,
    // certificate, signer.
    return new STRUCT(_SQL_NAME, new Object[] { signature, can_algo, digest_algo, sign_algo,
                                                certificate, signer });
  }

  /* ORADataFactory interface: a null datum gives null */
  public ORAData create(Datum d, int sql_type) throws SQLException
  {
    if (d == null)
      return null;
    Object[] a = ((STRUCT) d).getAttributes();
    // Attributes are read by position in the order toDatum writes them; a type mismatch gives a
    // ClassCastException.
    return new AQjmsSignature((byte[]) a[0], (String) a[1], (String) a[2], (String) a[3],
                              (String) a[4], (String) a[5]);
  }

  public byte[] getSignature() throws SQLException
  {
    // Returns the stored array itself, not a copy.
    return signature;
  }

  public void setSignature(byte[] signature) throws SQLException
  {
    this.signature = signature;
  }

  public String getCanAlgo() throws SQLException
  {
    return can_algo;
  }

  public void setCanAlgo(String can_algo) throws SQLException
  {
    this.can_algo = can_algo;
  }

  public String getDigestAlgo() throws SQLException
  {
    return digest_algo;
  }

  public void setDigestAlgo(String digest_algo) throws SQLException
  {
    this.digest_algo = digest_algo;
  }

  public String getSignAlgo() throws SQLException
  {
    return sign_algo;
  }

  public void setSignAlgo(String sign_algo) throws SQLException
  {
    this.sign_algo = sign_algo;
  }

  public String getCertificate() throws SQLException
  {
    return certificate;
  }

  public void setCertificate(String certificate) throws SQLException
  {
    this.certificate = certificate;
  }

  public String getSigner() throws SQLException
  {
    return signer;
  }

  public void setSigner(String signer) throws SQLException
  {
    this.signer = signer;
  }
}
