/*
 * Holds shared OWL API objects and IRIs for the converters, and derives readable entity IRIs from
 * Russian labels; each value is built once, on first use of the package object.
 */
package reply.utils

import org.semanticweb.owlapi.apibinding.OWLManager
import org.semanticweb.owlapi.model._
import org.semanticweb.owlapi.search.EntitySearcher

import scala.collection.JavaConversions.collectionAsScalaIterable

package object converters {
  val ontologyBase = "http://ontology.example/"
  /**
   * One manager and its factory serve all converters, so every annotation property here comes from
   * the same factory.
   */
  val owlOntologyManager = OWLManager.createOWLOntologyManager()
  val owlDataFactory = owlOntologyManager.getOWLDataFactory
  /**
   * Relation names stay plain strings; the annotation properties below are built as OWL objects.
   */
  val isInstanceOfRelationName = ontologyBase + "reply/converter#is_instance_of"
  val equivalentToRelationName = ontologyBase + "reply/converter#equivalent_to"
  val aPartOfRelationName = ontologyBase + "reply/converter#a_part_of"
  val positionXAnnotation: OWLAnnotationProperty = owlDataFactory.getOWLAnnotationProperty(IRI.create(ontologyBase + "ontolis#position_x"))
  val positionYAnnotation: OWLAnnotationProperty = owlDataFactory.getOWLAnnotationProperty(IRI.create(ontologyBase + "ontolis#position_y"))
  val weightAnnotation: OWLAnnotationProperty = owlDataFactory.getOWLAnnotationProperty(IRI.create(ontologyBase + "ontolis#weight"))
  val hasSynonymAnnotation: OWLAnnotationProperty =
    owlDataFactory.getOWLAnnotationProperty(IRI.create(ontologyBase + "reply/converter#has_synonym"))
  // Builds an IRI from the entity's namespace and its first Russian rdfs:label, falling back to the plain IRI
  def beautifulIriExtractor(e: OWLEntity, ontology: OWLOntology) = {
    collectionAsScalaIterable(EntitySearcher.getAnnotations(e, ontology, owlDataFactory.getRDFSLabel))
      .map(_.getValue)
      .flatMap {
        case l: OWLLiteral if l.hasLang("ru") => Some(e.getIRI.getNamespace + l.getLiteral)
        case _ => None
      }
      .headOption
      .getOrElse(e.getIRI.toString)
  }
}
